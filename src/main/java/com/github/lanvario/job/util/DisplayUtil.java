package com.github.lanvario.job.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * Density-independent pixels to pixels on this display: 8 dp are 8 px at 160 dpi and 21 px at
     * 420 dpi.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
