/*
 * Tests LanvarioJobManager, the pro's job view module, against a customer's CustomerJobView
 * running in the same Robolectric process. Each test gets a new ReactHost with the app's package.
 * It renders RCTLanvarioJobView under a tag and calls module methods through call. call looks the
 * method up by name, adds a promise and idles 100 ms, so the result can be read right away.
 * customerJoining puts a customer in the same room and sync name, giving the pro's confirms,
 * stats, status changes and laser dot a remote end. The recording tests answer MainActivity's
 * screen-capture request themselves with ReactHost.screenCaptureGrant.
 */
package com.lanvario.pro.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.github.lanvario.job.CustomerJobView;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.VideoCodecs;
import com.github.lanvario.job.util.CircleView;
import com.lanvario.pro.ReactHost;
import com.twilio.sync.ErrorInfo;
import com.twilio.sync.SuccessListener;
import com.twilio.sync.SyncClient;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanvarioJobManagerTest {

    private ReactHost host;
    private LanvarioJobManager jobs;

    @Before
    public void setUp() {
        // Camera access is granted before the host and its activity are built, so no video step
        // meets a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = new ReactHost();
        jobs = host.module(LanvarioJobManager.class);
    }

    @After
    public void tearDown() {
        // The modules are shut down after every test so that no session outlives it.
        host.close();
    }

    /**
     * ReactHost.call picks the public method whose name matches and whose parameter count equals
     * args plus one for the promise.
     */
    private PromiseImpl call(String method, Object... args) {
        return ReactHost.call(jobs, method, args);
    }

    /** The customer's side of the call, as the customer app joins it. */
    private CustomerJobView customerJoining(String room, String syncName) {
        // The customer view is added to the root over the pro's view, then prepares and connects
        // the way the customer app does.
        CustomerJobView customer = new CustomerJobView(host.activity, host.customerDelegate());
        host.show(customer);
        customer.prepareLocalAudio();
        customer.prepareLocalVideo();
        customer.connectToSync(syncName, "customer-sync-token");
        customer.connectToRoom(room, "customer-video-token", VideoCodecs.defaults());
        // 300 ms lets the customer's queued sync and room steps run before the caller goes on.
        ReactHost.idleFor(300);
        return customer;
    }

    @Test
    public void constantsFollowTheDeviceAbisAndSdk() {
        // The real Build values are saved so the finally block can restore them for tests that run
        // later in this process.
        String[] abis = Build.SUPPORTED_ABIS;
        int sdk = Build.VERSION.SDK_INT;
        try {
            // An ABI list that includes arm64-v8a turns on both the AR and recording flags.
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64", "arm64-v8a"});
            Map<String, Object> arm = jobs.getConstants();
            assertEquals(true, arm.get("supportsARLanvario"));
            assertEquals(true, arm.get("supportsRecording"));

            // With no arm ABI and SDK 23, both flags come out false. Both fields change at once,
            // so this case does not show which one drives supportsRecording.
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64", "x86"});
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            Map<String, Object> x86 = jobs.getConstants();
            assertEquals(false, x86.get("supportsARLanvario"));
            assertEquals(false, x86.get("supportsRecording"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void proCallWithTheCustomerResolvesEveryStepAndReportsToJs() {
        int tag = host.render("RCTLanvarioJobView", "audioEnabled", true);
        assertEquals(true, call("prepareLocalAudio", tag).getValue());
        assertEquals(true, call("prepareLocalVideo", tag).getValue());
        assertEquals(true, call("connectToSync", tag, "job-7", "pro-sync-token").getValue());
        // The pro states a codec preference of VP8 first, then H264.
        assertEquals(true, call("connectToRoom", tag, "room-7", "pro-video-token", JavaOnlyArray.of("VP8", "H264")).getValue());

        CustomerJobView customer = customerJoining("room-7", "job-7");
        // Confirmations come only after the customer has joined, so there is a remote party to
        // confirm.
        PromiseImpl audio = call("confirmAudioConnection", tag);
        PromiseImpl video = call("confirmVideoConnection", tag);
        assertEquals(true, audio.getValue());
        assertEquals(true, video.getValue());
        // The customer's confirmation is a LanvarioResult. ReactHost.resolved fails if it is still
        // pending or was rejected.
        assertEquals("the customer hears the pro sees its video", true, ReactHost.resolved(customer.confirmVideoConnection()));

        // 1000 ms allows the first stats report to fire on both sides.
        ReactHost.idleFor(1000);
        Map<String, Object> stats = host.events("onLanvarioStats").get(0).data;
        // Stats nest as remote, then video, then a list of tracks. The first received track is
        // compared with the first track the customer sends.
        Map<String, Object> remoteVideo = (Map<String, Object>) ((List<?>) ((Map<String, Object>) stats.get("remote")).get("video")).get(0);
        Map<String, Object> customerStats = host.events("customerStats").get(0).data;
        Map<String, Object> sentVideo = (Map<String, Object>) ((List<?>) ((Map<String, Object>) customerStats.get("local")).get("video")).get(0);
        assertEquals("the pro receives the codec the customer sends", sentVideo.get("codec"), remoteVideo.get("codec"));
        assertTrue((Double) remoteVideo.get("packetsReceived") > 0);
        // The first log event from the pro view starts with "Connected to Sync".
        assertTrue(host.events("onLanvarioLog").get(0).data.get("message").toString().startsWith("Connected to Sync"));

        customer.setVideoEnabled(false);
        ReactHost.idleFor(100);
        // The status change is sent to the pro view's tag, not as a device event.
        assertEquals("DISABLED", host.events("onLanvarioStatusChange").get(0).data.get("participantVideo"));
        assertEquals(tag, host.events("onLanvarioStatusChange").get(0).tag);

        assertEquals(true, call("destroy", tag).getValue());
        // Destroying the pro makes the customer log a message ending in " left".
        assertTrue(host.events("customerLog").stream().anyMatch(e -> e.data.get("message").toString().endsWith(" left")));
        customer.destroy();
    }

    @Test
    public void connectToRoomRefusesAnEmptyTokenAnUnknownCodecAndAnUnknownTag() {
        int tag = host.render("RCTLanvarioJobView");
        call("prepareLocalAudio", tag);

        // An empty token rejects with code "20101" and also sends exactly one onLanvarioError
        // event.
        PromiseImpl emptyToken = call("connectToRoom", tag, "room-8", "", JavaOnlyArray.of("VP8"));
        assertFalse(emptyToken.isResolved());
        assertEquals("20101", emptyToken.getCode());
        assertEquals(1, host.events("onLanvarioError").size());
        ShadowAudioManager audio = shadowOf(host.activity.getSystemService(AudioManager.class));
        // This compares the very request object last asked for with the last one abandoned.
        assertSame("the failed call gives up the audio focus it asked for",
                audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());

        PromiseImpl unknownCodec = ReactHost.promise();
        // This calls the module directly rather than through call. The IllegalArgumentException
        // for the unknown codec surfaces only when idle runs the queued step, and the promise is
        // never settled.
        jobs.connectToRoom(tag, "room-8", "pro-video-token", JavaOnlyArray.of("AV1"), unknownCodec);
        assertThrows(IllegalArgumentException.class, ReactHost::idle);
        assertFalse(unknownCodec.isSettled());

        // Tag 999 was never rendered, so the promise rejects with code "lanvario_job".
        PromiseImpl unknownTag = call("prepareLocalVideo", 999);
        assertEquals("lanvario_job", unknownTag.getCode());
    }

    @Test
    public void aSyncClientCreatedWithoutPropertiesConnects() {
        final List<SyncClient> created = new java.util.ArrayList<>();
        // Null properties are passed. onError is left empty, so a failure would show only as
        // get(0) throwing on an empty list.
        SyncClient.create(host.activity, "pro-sync-token", null, new SuccessListener<SyncClient>() {
            @Override
            public void onSuccess(SyncClient client) {
                created.add(client);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
            }
        });
        ReactHost.idle();
        created.get(0).shutdown();
    }

    @Test
    public void laserTouchesMoveAndThenHideTheCustomerDot() {
        // The "tool" prop puts the pro view in laser mode.
        int tag = host.render("RCTLanvarioJobView", "tool", "laser");
        call("connectToSync", tag, "job-9", "pro-sync-token");
        // The customer's app shows its view and prepares it at once, before the first layout.
        CustomerJobView customer = new CustomerJobView(host.activity, host.customerDelegate());
        // -1 is MATCH_PARENT in both directions, so the customer view covers the window from its
        // origin, like the pro's view.
        host.activity.addContentView(customer, new ViewGroup.LayoutParams(-1, -1));
        customer.prepareLocalVideo();
        customer.connectToSync("job-9", "customer-sync-token");
        ReactHost.idleFor(300);
        // The dot is a direct CircleView child of the customer view and stays invisible until the
        // pro touches.
        View dot = childOfType(customer, CircleView.class);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // The pointer's tip is one laser image (80 px here) up and left of the finger.
        View pro = host.view(tag);
        long down = SystemClock.uptimeMillis();
        // A finger at (200, 315) puts the tip at (120, 235). The dot's x and y sit 8 px below the
        // tip on each axis, giving (112, 227).
        pro.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 315, 0));
        ReactHost.idleFor(300);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(120f - 8, dot.getX(), 0.5f);
        assertEquals(235f - 8, dot.getY(), 0.5f);

        // Moving to (240, 362) puts the tip at (160, 282), so the dot lands at (152, 274). Lifting
        // the finger leaves it there.
        pro.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 240, 362, 0));
        pro.dispatchTouchEvent(MotionEvent.obtain(down, down + 350, MotionEvent.ACTION_UP, 240, 362, 0));
        ReactHost.idleFor(300);
        assertEquals(160f - 8, dot.getX(), 0.5f);
        assertEquals(282f - 8, dot.getY(), 0.5f);
        // After a further 500 ms with no touch, the dot is hidden again.
        ReactHost.idleFor(500);
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    public void recordingOnMainActivityEndsWithItsSessionAndPauses() throws Exception {
        int tag = host.render("RCTLanvarioJobView");
        // Marks the Movies directory's storage as mounted so the recording has somewhere to write
        // its file.
        ShadowEnvironment.setExternalStorageState(host.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                Environment.MEDIA_MOUNTED);

        // Starting a recording makes MainActivity ask for screen capture for a result, and that
        // request is answered with a grant here.
        assertEquals(true, call("toggleRecordingStatus", tag, true).getValue());
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_OK, ReactHost.screenCaptureGrant());
        // A pause and resume during the recording is what produces its single pause event.
        host.activityController.pause().resume();
        assertEquals(true, call("toggleRecordingStatus", tag, false).getValue());

        // onRecordEnd carries the file uri, start and end times, and the list of pause events.
        Map<String, Object> record = host.events("onRecordEnd").get(0).data;
        assertTrue(record.get("uri").toString().endsWith(".mp4"));
        assertNotNull(record.get("start"));
        assertNotNull(record.get("end"));
        assertEquals(1, ((List<?>) record.get("pauseEvents")).size());
        assertEquals(true, call("playCameraSound", tag).getValue());

        // The system ends the next capture before the pro stops it; the file is still reported.
        call("toggleRecordingStatus", tag, true);
        capture = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_OK, ReactHost.screenCaptureGrant());
        // The projection callback's onStop runs before the pro stops the recording.
        ReactHost.endScreenCapture();
        host.activityController.pause().resume();
        assertEquals(true, call("toggleRecordingStatus", tag, false).getValue());
        assertTrue(host.events("onRecordEnd").get(1).data.get("uri").toString().endsWith(".mp4"));

        // A plain Activity becomes current instead of MainActivity, and starting a recording then
        // resolves false.
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(false, call("toggleRecordingStatus", tag, true).getValue());
    }

    @Test
    public void refusedScreenCaptureEndsTheRecordingAtOnce() {
        int tag = host.render("RCTLanvarioJobView");

        call("toggleRecordingStatus", tag, true);
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled capture with no data sends onRecordEnd with an empty payload at once.
        shadowOf(host.activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        assertTrue(host.events("onRecordEnd").get(0).data.isEmpty());
    }

    /**
     * Only direct children are searched and the first match is returned. If none matches, it
     * throws an AssertionError rather than returning null.
     */
    private static <T extends View> T childOfType(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in " + parent);
    }
}
