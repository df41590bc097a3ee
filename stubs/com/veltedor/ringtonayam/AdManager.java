package com.veltedor.ringtonayam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service the screens call: it shows no ad and leaves the
 * contentAdLayout container empty. No ad service is rebuilt.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
