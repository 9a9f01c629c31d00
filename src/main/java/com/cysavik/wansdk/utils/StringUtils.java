package com.cysavik.wansdk.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** "13812345678" gives "138****5678"; a number of 7 digits or fewer is returned as it is. */
    public static String asteriskMobile(String mobile) {
        if (isEmpty(mobile) || mobile.length() <= 7) {
            return mobile;
        }
        return mask(mobile, 3, 4);
    }

    /** Keeps the first character: "张三丰" gives "张**". */
    public static String asteriskName(String name) {
        if (isEmpty(name)) {
            return name;
        }
        return mask(name, 1, 0);
    }

    /** Keeps the first and last four characters: "110101199003071234" gives "1101**********1234". */
    public static String asteriskIDNumber(String idNumber) {
        if (isEmpty(idNumber) || idNumber.length() <= 8) {
            return idNumber;
        }
        return mask(idNumber, 4, 4);
    }

    private static String mask(String text, int head, int tail) {
        StringBuilder sb = new StringBuilder(text.substring(0, head));
        for (int i = head; i < text.length() - tail; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(text.length() - tail)).toString();
    }
}
