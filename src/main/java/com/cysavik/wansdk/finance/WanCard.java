package com.cysavik.wansdk.finance;

import java.util.Map;

/**
 * One wan card from the ajax_pay_card reply's "list": id, title and balance in cents.
 */
public class WanCard {
    private String id;
    private String title;
    private long balance;

    public WanCard(Map<String, Object> map) {
        id = text(map.get("id"));
        title = text(map.get("title"));
        Object balanceObj = map.get("balance");
        if (balanceObj instanceof Number) {
            balance = ((Number) balanceObj).longValue();
        } else if (balanceObj instanceof String) {
            balance = Long.parseLong((String) balanceObj);
        }
    }

    /** Gson reads JSON numbers as Double: an id of 7 comes back as "7", not "7.0". */
    private static String text(Object obj) {
        if (obj instanceof Number) {
            return String.valueOf(((Number) obj).longValue());
        }
        return obj == null ? null : obj.toString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getBalance() {
        return balance;
    }
}
