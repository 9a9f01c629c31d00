package com.cysavik.wansdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SystemUtils {
    /** Assets file naming the channel, e.g. "wan_sdk_1002_5". */
    public static final String CHANNEL_FILE = "channel.txt";
    /** Assets file naming the version, e.g. "wan_ver_15". */
    public static final String VERSION_FILE = "version.txt";

    public static String getChannelFromAssets(Context context) {
        return readAsset(context, CHANNEL_FILE);
    }

    public static String getVersionFromAssets(Context context) {
        return readAsset(context, VERSION_FILE);
    }

    /** The file's trimmed text, or "" when there is none. */
    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }
}
