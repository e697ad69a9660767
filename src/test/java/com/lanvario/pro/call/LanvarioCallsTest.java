/*
 * Tests LanvarioCallsManager and the push and call-screen paths around it. startBridge builds a
 * ReactHost whose package has only that module and no view managers. A test that pushes before
 * calling it therefore runs with no bridge at all. Pushes enter through
 * CallMessagingService.onMessageReceived. With the bridge up, a VoIP push reaches JS as an event.
 * Without it, the push starts IncomingCallActivity, and that screen's result, passed back to the
 * main activity, becomes an answer or end-call event. Pushes of other types are checked against
 * the Firebase messaging default handler's local broadcast.
 */
package com.lanvario.pro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvario.pro.MainActivity;
import com.lanvario.pro.R;
import com.lanvario.pro.ReactHost;

import io.invertase.firebase.messaging.RNFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanvarioCallsTest {

    /**
     * Stays null in a test that never calls startBridge, which is why tearDown checks it.
     */
    private ReactHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    private ReactHost startBridge() {
        // With just the calls module registered, host.module(LanvarioCallsManager.class) finds it,
        // and no views can be rendered.
        host = new ReactHost(new ReactPackage() {
            @Override
            public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                return Collections.singletonList(new LanvarioCallsManager(reactContext));
            }

            @Override
            public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                return Collections.emptyList();
            }
        });
        return host;
    }

    /**
     * A fresh map on each call, because it is built once to push and again to compare against the
     * event data. The "voip" notificationType is what separates it from the chat push used later.
     */
    private static Map<String, String> voipPush() {
        Map<String, String> data = new HashMap<>();
        data.put("notificationType", "voip");
        data.put("uuid", "call-1");
        data.put("handle", "Ana Pro");
        data.put("jobId", "job-7");
        data.put("timestamp", "2026-12-18T10:00:00.000+00:00");
        return data;
    }

    /**
     * setupService creates the service and runs its onCreate on every push. The RemoteMessage
     * carries only the data map.
     */
    private static void push(Map<String, String> data) {
        Robolectric.setupService(CallMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void voipPushReachesJsWhileTheBridgeIsUp() {
        startBridge();

        push(voipPush());

        // Events are looked up by the module's own VOIP_NOTIFICATION name rather than a literal.
        List<ReactHost.Event> events = host.events(LanvarioCallsManager.VOIP_NOTIFICATION);
        assertEquals(1, events.size());
        // The payload must equal the push data key for key. It is copied into a HashMap<String,
        // Object> because Event.data has that type and map equality compares entries.
        assertEquals(new HashMap<String, Object>(voipPush()), events.get(0).data);
        // With the bridge up, the push rings no call screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void voipPushWithoutBridgeRingsAndAcceptAnswersInJs() {
        // startBridge has not been called yet, so no React context exists when the push arrives.
        push(voipPush());

        // The push starts the call screen from the application. The handle shown in remoteUser
        // proves the intent carries the push fields.
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertEquals("Ana Pro", ((TextView) incoming.findViewById(R.id.remoteUser)).getText().toString());

        // The bridge comes up after ringing but before accept, so the answer event has a JS side
        // to reach.
        startBridge();
        // Accepting must both start MainActivity and finish the call screen, as checked below.
        incoming.findViewById(R.id.acceptButton).performClick();

        Intent answer = shadowOf(incoming).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(incoming.isFinishing());
        // MainActivity is built from the answer intent. That is the activity from which the
        // initial payload is read further down.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, answer).setup().get();

        List<ReactHost.Event> answered = host.events(LanvarioCallsManager.LANVARIO_ANSWER_CALL);
        assertEquals(1, answered.size());
        Map<String, Object> data = answered.get(0).data;
        assertEquals("call-1", data.get("uuid"));
        assertEquals("Ana Pro", data.get("handle"));
        assertEquals("job-7", data.get("jobId"));
        assertEquals("ACCEPT", data.get("callResult"));
        assertEquals(true, data.get("answered"));

        // This makes the answer-started MainActivity React's current activity. Until now the
        // host's own activity, which had no push intent, was current, and
        // remainingMethodsResolveAsWritten shows the payload is null there.
        host.context.onHostResume(main);
        PromiseImpl payload = ReactHost.promise();
        host.module(LanvarioCallsManager.class).getInitialVoipNotificationPayload(payload);
        // The resolved value is a ReadableMap, turned into a plain map for the assertions.
        Map<String, Object> initial = ((com.facebook.react.bridge.ReadableMap) payload.getValue()).toHashMap();
        assertEquals("voip", initial.get("notificationType"));
        assertEquals("job-7", initial.get("jobId"));
        assertEquals("2026-12-18T10:00:00.000+00:00", initial.get("timestamp"));
    }

    @Test
    public void ignoreTimeoutAndEndCallActionEndTheCallInJs() {
        startBridge();
        // Three ways a ringing call can end, each run on a new call screen in turn: tapping
        // ignore, letting 20 s of main-looper time pass, and the end-call action coming from JS.
        List<Consumer<IncomingCallActivity>> endings = new ArrayList<>();
        endings.add(activity -> activity.findViewById(R.id.ignoreButton).performClick());
        endings.add(activity -> ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS));
        endings.add(activity -> {
            PromiseImpl ended = ReactHost.promise();
            // The promise is already resolved when the call returns. idle() then runs what the
            // action queued, so the screen is finishing by the time it is checked.
            host.module(LanvarioCallsManager.class).performEndCallAction("call-2", ended);
            assertTrue(ended.isResolved());
            ReactHost.idle();
        });

        for (int i = 0; i < endings.size(); i++) {
            PromiseImpl reported = ReactHost.promise();
            // Reporting a call resolves true and starts the call screen for a result from
            // host.activity.
            host.module(LanvarioCallsManager.class).reportIncomingCall("call-2", "Bo", reported);
            assertEquals(true, reported.getValue());

            ShadowActivity.IntentForResult ring = shadowOf(host.activity).getNextStartedActivityForResult();
            // The request code is how the finished screen's result is matched when it comes back.
            assertEquals(IncomingCallActivity.CALL_RESULT_ID, ring.requestCode);
            ActivityController<IncomingCallActivity> call =
                    Robolectric.buildActivity(IncomingCallActivity.class, ring.intent).setup();
            endings.get(i).accept(call.get());

            assertTrue(call.get().isFinishing());
            ShadowActivity shadowCall = shadowOf(call.get());
            assertEquals(Activity.RESULT_OK, shadowCall.getResultCode());
            // Robolectric does not hand the result back on its own. Passing it to host.activity
            // here is what produces the end-call event.
            shadowOf(host.activity).receiveResult(ring.intent, shadowCall.getResultCode(), shadowCall.getResultIntent());

            List<ReactHost.Event> ended = host.events(LanvarioCallsManager.LANVARIO_END_CALL);
            // End events pile up across iterations: after ending i there are i + 1, and the newest
            // sits at index i. The message names which ending failed.
            assertEquals("ending " + i, i + 1, ended.size());
            assertEquals("call-2", ended.get(i).data.get("uuid"));
            // Every one of the three endings reports IGNORE with answered false, even the end-call
            // action.
            assertEquals("IGNORE", ended.get(i).data.get("callResult"));
            assertEquals(false, ended.get(i).data.get("answered"));
            // Each screen is torn down before the next call rings.
            call.pause().stop().destroy();
        }

        // The app is in the background: React Native has no current activity.
        host.context.onHostResume(null);
        PromiseImpl unshown = ReactHost.promise();
        host.module(LanvarioCallsManager.class).reportIncomingCall("call-3", "Bo", unshown);
        assertTrue("a call screen that cannot be shown is refused", unshown.isSettled() && !unshown.isResolved());
    }

    @Test
    public void otherPushesGoToTheDefaultHandler() {
        startBridge();
        List<Intent> handed = new ArrayList<>();
        // This catches what the default Firebase messaging service broadcasts locally under
        // MESSAGE_EVENT.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handed.add(intent);
            }
        }, new IntentFilter(RNFirebaseMessagingService.MESSAGE_EVENT));

        Map<String, String> data = new HashMap<>();
        // A "chat" type is not treated as a call, so this push should take the default path.
        data.put("notificationType", "chat");
        data.put("body", "hello");
        push(data);
        // Running the looper delivers the local broadcast to the receiver.
        ReactHost.idle();

        assertEquals(1, handed.size());
        // The broadcast's "message" bundle carries the push data, including its body.
        assertEquals("hello", handed.get(0).getBundleExtra("message").getString("body"));
        assertTrue(host.events(LanvarioCallsManager.VOIP_NOTIFICATION).isEmpty());
    }

    @Test
    public void remainingMethodsResolveAsWritten() {
        startBridge();
        LanvarioCallsManager calls = host.module(LanvarioCallsManager.class);

        // There is one constant for each entry of ALL_LANVARIO_CALL_EVENTS, and each maps a name
        // to that same name.
        assertEquals(LanvarioCallsManager.ALL_LANVARIO_CALL_EVENTS.length, calls.getConstants().size());
        assertEquals("LANVARIO_END_CALL", calls.getConstants().get("LANVARIO_END_CALL"));
        assertEquals("LanvarioCalls", calls.getName());

        PromiseImpl payload = ReactHost.promise();
        // Nothing was answered and host.activity has no push intent, so the promise resolves with
        // null.
        calls.getInitialVoipNotificationPayload(payload);
        assertTrue(payload.isResolved());
        assertNull(payload.getValue());

        PromiseImpl supported = ReactHost.promise();
        calls.isSupported(supported);
        PromiseImpl configured = ReactHost.promise();
        calls.configure(configured);
        PromiseImpl token = ReactHost.promise();
        calls.getDeviceToken(token);
        PromiseImpl connected = ReactHost.promise();
        calls.callIsConnected("call-3", connected);
        PromiseImpl muted = ReactHost.promise();
        calls.updateCallMutedStatus("call-3", true, muted);
        // All five promises are read without idling, so each one settled before its method
        // returned.
        assertEquals(true, supported.getValue());
        assertEquals(true, configured.getValue());
        assertTrue(token.isResolved());
        assertNull(token.getValue());
        assertEquals(true, connected.getValue());
        assertEquals(true, muted.getValue());
        // None of these calls finishes the main activity.
        assertFalse(host.activity.isFinishing());
    }
}
