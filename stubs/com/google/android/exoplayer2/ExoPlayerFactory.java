// Stand-in for ExoPlayer 2.x's ExoPlayerFactory, which builds players. ExoPlayer is a decoder and
// renderer, and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource and
// SimpleExoPlayerView.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
