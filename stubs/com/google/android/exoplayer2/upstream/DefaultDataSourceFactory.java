// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory, for file, content and http uris. ExoPlayer
// is a decoder and renderer, and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource
// and SimpleExoPlayerView.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
