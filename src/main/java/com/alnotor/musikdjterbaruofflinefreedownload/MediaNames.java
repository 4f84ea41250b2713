/*
 * Looks up the app's label resource id and turns a string resource id into text. labelRes is 0
 * when the label is not a resource, and getString(0) throws.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Context;

/**
 * The name shown in the "listening to" text.
 */
public class MediaNames {

    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int resId) {
        return context.getString(resId);
    }
}
