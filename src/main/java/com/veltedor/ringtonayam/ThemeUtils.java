/*
 * Reads colours and resource ids from a context's theme. themeFor wraps a context in another
 * theme, so the colour helpers can read that theme's attributes.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /** Resource id the theme attribute points to; 0 when unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. resourceId stays 0 when the attribute
        // holds a plain value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of the controls and icons in that theme. */
    public static int readControlColor(Context themed) {
        return resolveColor(themed, R.attr.colorControlNormal);
    }

    /** The active colour halfway towards the theme's background, for inactive icons. */
    public static int blendColor(Context themed, int activeColor) {
        // A ratio of 0.5 mixes both colours equally per ARGB channel, e.g. 0xFFFFFFFF and
        // 0xFF000000 give 0xFF7F7F7F.
        return ColorUtils.blendARGB(activeColor, resolveColor(themed, R.attr.colorPrimary), 0.5f);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An unset attribute gives 0, transparent black. After recycle the array goes back to the
        // pool and must not be read.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
