// Stand-in for ExoPlayer 2.x's ExtractorMediaSource, media read from a uri. ExoPlayer is a decoder
// and renderer, and the served 2.14 / 2.19 lack ExoPlayerFactory, ExtractorMediaSource and
// SimpleExoPlayerView.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
