/*
 * IDCardValidate returns false at the first failing step. It checks the shape by regular
 * expression, then the birth date through isBirthDate, then the weighted checksum over the first
 * 17 digits.
 */
package com.cysavik.wansdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Chinese resident ID number rule: 15 digits (first generation), or 17 digits with a valid
 * birth date at positions 7-14 and the ISO 7064 MOD 11-2 check character (0-9 or X) last.
 */
public class IDCard {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean IDCardValidate(String idNumber) {
        if (idNumber == null) {
            return false;
        }
        // A 15-digit number passes on its shape alone, with no date or checksum test.
        if (idNumber.matches("\\d{15}")) {
            return true;
        }
        if (!idNumber.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        // Characters 7 to 14 (indices 6 to 13) hold the birth date as yyyyMMdd.
        if (!isBirthDate(idNumber.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        // The sum mod 11 picks the expected check character: a sum of 189 gives 189 % 11 = 2, so
        // 'X'. A lowercase x is accepted through toUpperCase.
        return Character.toUpperCase(idNumber.charAt(17)) == CHECK_CODES[sum % 11];
    }

    private static boolean isBirthDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects impossible dates such as 19900230 instead of rolling them
        // into March.
        format.setLenient(false);
        try {
            Date date = format.parse(yyyyMMdd);
            // The date must not lie in the future and the year must be 1900 or later.
            return !date.after(new Date()) && Integer.parseInt(yyyyMMdd.substring(0, 4)) >= 1900;
        } catch (ParseException e) {
            return false;
        }
    }
}
