package net.renrira.smail.helper;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display size and density conversions.
 */
public class DisplayUtils {

    /** The display's width in pixels in its current orientation. */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Converts density-independent pixels to pixels, rounded. */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }
}
