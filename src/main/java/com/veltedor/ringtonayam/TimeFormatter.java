/*
 * Turns milliseconds into minutes:seconds and drops fractions of a second, e.g. 59999 gives
 * "0:59".
 */
package com.veltedor.ringtonayam;

import java.util.Locale;

public class TimeFormatter {

    /** "m:ss", e.g. 65000 ms gives "1:05". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
