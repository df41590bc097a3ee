package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.TypedArray;

public class AppHelper {

    /** The theme's colorAccent; -1 when it cannot be resolved. */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
