/*
 * Reads two small text files, channel.txt and version.txt, from the app's assets through one
 * shared reader that decodes them as UTF-8.
 */
package com.cysavik.wansdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SystemUtils {
    public static String getChannelFromAssets(Context context) {
        return readAsset(context, "channel.txt");
    }

    public static String getVersionFromAssets(Context context) {
        return readAsset(context, "version.txt");
    }

    /** The file's trimmed text, or "" when there is none. */
    private static String readAsset(Context context, String name) {
        // try-with-resources closes the asset stream on every path, including failure.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Trimming drops a trailing newline or spaces left in the file.
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            // Any failure, a missing file included, yields the empty string rather than an
            // exception.
            return "";
        }
    }
}
