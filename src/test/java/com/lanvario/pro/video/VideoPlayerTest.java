/*
 * Runs the VideoPlayer native module under Robolectric through a ReactHost built from a package
 * that registers only that module and no view managers. The first test starts a session on a file
 * URI and reads the intent started from the host's activity. It builds the VideoPlayerActivity
 * that intent names and checks that the player behind its player view holds that URI, is ready and
 * is set to play. The second test clears the context's current activity first and checks that no
 * activity is started. Each test gets a fresh host in setUp, which tearDown closes.
 */
package com.lanvario.pro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.lanvario.pro.R;
import com.lanvario.pro.ReactHost;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Collections.singletonList(new VideoPlayer(reactContext));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }
        });
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensAFullScreenPlayerOnTheUri() throws Exception {
        // React Native's bridge reaches only the module's public methods.
        VideoPlayer.class.getMethod("beginVideoSession", String.class)
                .invoke(host.module(VideoPlayer.class), "file:///sdcard/Movies/job-7.mp4");

        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup().get();

        SimpleExoPlayer player = ((SimpleExoPlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals("file:///sdcard/Movies/job-7.mp4",
                ((ExtractorMediaSource) player.getMediaSource()).getUri().toString());
        // The player is ready with no decoding because the stub SimpleExoPlayer's prepare moves
        // from buffering straight to ready.
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void opensNothingWithoutACurrentActivity() {
        // Passing null clears the current activity the context hands out, which is the case this
        // test covers.
        host.context.onHostResume(null);

        host.module(VideoPlayer.class).beginVideoSession("file:///sdcard/Movies/job-7.mp4");

        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
