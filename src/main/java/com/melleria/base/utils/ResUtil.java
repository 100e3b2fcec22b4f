package com.melleria.base.utils;

import android.content.Context;

/**
 * Android resources looked up by name.
 */
public class ResUtil {

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string resource of that name, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        int id = getResId(context, "string", name);
        return id == 0 ? "" : context.getString(id);
    }
}
