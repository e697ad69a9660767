// Stand-in for ExoPlayer 2.x's AdaptiveTrackSelection, bandwidth-led track choice. ExoPlayer is a
// decoder and renderer, and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource and
// SimpleExoPlayerView.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection implements TrackSelection {
    public static class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
