// Stand-in for ExoPlayer 2.x's Util, its user agent helper. ExoPlayer is a decoder and renderer,
// and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource and SimpleExoPlayerView.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public class Util {
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
