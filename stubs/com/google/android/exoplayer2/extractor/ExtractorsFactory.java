// Stand-in for ExoPlayer 2.x's ExtractorsFactory, which picks container parsers. ExoPlayer is a
// decoder and renderer, and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource and
// SimpleExoPlayerView.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
