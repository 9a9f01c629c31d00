/*
 * Each lookup goes through getIdentifier with a resource type and the context's own package name,
 * so resources are found by their string names. A name that does not exist gives 0 rather than an
 * exception.
 */
package com.cysavik.wansdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the app's package, so the SDK's code needs no R class.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static <T extends View> T findView(Activity activity, String name) {
        // The generic return is cast to whatever type the caller assigns it to, so a mismatched
        // view type fails with ClassCastException at the call site.
        return activity.findViewById(getId(activity, name));
    }
}
