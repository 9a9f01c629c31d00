/*
 * Holds the server base URL and page templates whose %s fullUrl() fills with it, so
 * URL_CONSUME_RECORD becomes BASE_URL plus /record/recharge.
 */
package com.cysavik.wansdk.network;

public class URLConfig {
    public static final String BASE_URL = "https://service.example";
    public static final String URL_CONSUME_RECORD = "%s/record/recharge";
    public static final String URL_MY_WAN_CARDS = "%s/record/coincard";
    public static final String URL_USER_TERMS = "%s";

    public static String fullUrl(String url) {
        return String.format(url, BASE_URL);
    }
}
