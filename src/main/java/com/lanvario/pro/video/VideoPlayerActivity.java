/*
 * Plays one video full screen with ExoPlayer. onCreate builds the player, attaches it to the
 * layout's player view, reads the URI that VideoPlayer put in the intent, prepares an extractor
 * media source for it and starts playback. An error listener prepares that same source again a
 * limited number of times before giving up. The player, source and URI are kept in fields so the
 * listener can reuse them, and onDestroy releases the player.
 */
package com.lanvario.pro.video;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.lanvario.pro.R;

public class VideoPlayerActivity extends AppCompatActivity implements VideoRendererEventListener {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * A source that keeps failing is prepared again at most this many times.
     */
    private static final int MAX_PLAYBACK_RETRIES = 3;
    /**
     * Counts player errors since onCreate; it is only ever incremented, so the retry limit covers
     * the activity's whole life, not each run of failures.
     */
    private int playbackRetries;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    private MediaSource videoSource;
    private String uriString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws; together with
        // the fullscreen flag this removes the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);

        // Declare bandwidthmeter
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Declare track selector factory
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

        // Declare Track selector
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Declare load control
        LoadControl loadControl = new DefaultLoadControl();

        // Declare player
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);

        // Declare exo player view. It comes from the layout, so R.layout.video_player must contain
        // player_view. Otherwise the next line fails with a null reference.
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(true);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setPlayer(player);

        // Get playback uri from intent
        uriString = getIntent().getStringExtra(VideoPlayer.VIDEO_PLAYBACK_URI);

        // Setup media source
        Uri videoUri = Uri.parse(uriString);
        // A second, separate bandwidth meter that measures the transfers made by the data source
        // below; the first meter, which feeds track selection, receives none of these
        // measurements.
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
        // DefaultDataSourceFactory reads http(s) as well as local file and content URIs. The
        // "lanvario-video" user agent goes on network requests.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "lanvario-video"), defaultBandwidthMeter);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The two nulls leave the source without an event handler or listener, so load failures
        // reach this code only through onPlayerError.
        videoSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
        // The player starts loading here; playback begins once setPlayWhenReady(true) below has
        // been called and enough data is buffered.
        player.prepare(videoSource);

        player.addListener(new Player.EventListener() {
            // Only onPlayerError does any work; the other callbacks are empty.
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On an error the player is reset, the same source is prepared again, and
                // playback resumes, up to MAX_PLAYBACK_RETRIES times. After that the error is
                // logged and the player stays stopped.
                if (playbackRetries++ >= MAX_PLAYBACK_RETRIES) {
                    Log.e(TAG, "Unable to play " + uriString, error);
                    return;
                }
                // stop() resets the player so it can be prepared again, and the same MediaSource
                // object is reused rather than rebuilt from the URI. For example, errors 1 to 3
                // find playbackRetries at 0, 1 and 2 and retry; error 4 finds 3 and only logs.
                player.stop();
                player.prepare(videoSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });

        player.setPlayWhenReady(true);
        // Sends video renderer events to the VideoRendererEventListener methods at the end of the
        // class, all of which are empty.
        player.setVideoDebugListener(this);
    }

    @Override
    protected void onStop() {
        // These lifecycle overrides only call super, so the player is neither paused nor released
        // when the activity stops; it keeps running until onDestroy.
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release frees the player's resources; the field is not cleared, so the player must not
        // be used after this call.
        player.release();
    }

    /**
     * These callbacks do nothing; they exist because the activity implements
     * VideoRendererEventListener so that it can be passed to setVideoDebugListener.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }
}
