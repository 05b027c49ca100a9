/*
 * Two static helpers that read the context's display metrics and configuration, so their results
 * follow the current orientation and resource configuration.
 */
package com.talrotix.djbadliar;

import android.content.Context;

public class DisplayUtils {

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True on screens whose smallest width is 600 dp or more.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
