/*
 * Drives one pro-and-customer session under Robolectric and prints the outcome of each promise and
 * every event that was recorded. The pro side goes through LanvarioJobManager, addressed by the
 * tag that render returned. The customer side is a CustomerJobView called directly. Each block of
 * module calls queues its work, and only then does ReactHost.idleFor give the main looper time to
 * run it. The prints come after those waits, so what they show depends on how long each wait is.
 */
package com.lanvario.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.github.lanvario.job.CustomerJobView;
import com.github.lanvario.job.VideoCodecs;
import com.lanvario.pro.job.LanvarioJobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and plays React Native's part in a short session: a pro job
 * view and a customer view join one room and one sync name, then both are destroyed. Every
 * promise's outcome and every event JS would get is printed. Run with
 * {@code mvn -q test -Dtest=LanvarioAppExample}; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LanvarioAppExample {

    @Test
    public void run() {
        // Camera access is granted to the application before the host starts, since both parties
        // prepare local video.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Closing the host calls onCatalystInstanceDestroy on each module, even when a step in
        // between throws.
        try (ReactHost host = new ReactHost()) {
            LanvarioJobManager jobs = host.module(LanvarioJobManager.class);
            print("constants", jobs.getConstants());
            // Props are alternating key/value pairs. The first render in a fresh host gets tag 2,
            // because nextTag starts at 2 and steps by 2.
            int tag = host.render("RCTLanvarioJobView", "audioEnabled", true, "tool", "laser");
            print("rendered RCTLanvarioJobView as tag", tag);

            // The four calls below run back to back without idling, so all their work is queued
            // before any of it runs.
            PromiseImpl audio = ReactHost.promise();
            jobs.prepareLocalAudio(tag, audio);
            PromiseImpl video = ReactHost.promise();
            jobs.prepareLocalVideo(tag, video);
            PromiseImpl sync = ReactHost.promise();
            jobs.connectToSync(tag, "job-1", "pro-sync-token", sync);
            PromiseImpl room = ReactHost.promise();
            jobs.connectToRoom(tag, "room-1", "pro-video-token", JavaOnlyArray.of("H264", "VP8"), room);
            // 200 ms of main-looper time runs the queued steps, and only then are the four
            // promises printed.
            ReactHost.idleFor(200);
            print("prepareLocalAudio", audio);
            print("prepareLocalVideo", video);
            print("connectToSync", sync);
            print("connectToRoom", room);

            // The customer view bypasses the bridge, and its delegate records its callbacks into
            // host.events under names starting with "customer".
            CustomerJobView customer = new CustomerJobView(host.activity, host.customerDelegate());
            host.show(customer);
            customer.prepareLocalAudio();
            customer.prepareLocalVideo();
            customer.connectToSync("job-1", "customer-sync-token");
            // It joins the same room and sync name as the pro, so the pro's confirm calls below
            // have a remote party to find.
            customer.connectToRoom("room-1", "customer-video-token", VideoCodecs.defaults());
            print("customer joined", "room-1 / job-1");

            PromiseImpl remoteAudio = ReactHost.promise();
            jobs.confirmAudioConnection(tag, remoteAudio);
            PromiseImpl remoteVideo = ReactHost.promise();
            jobs.confirmVideoConnection(tag, remoteVideo);
            // The confirmations get a longer 1500 ms wait before their promises are read.
            ReactHost.idleFor(1500);
            print("confirmAudioConnection", remoteAudio);
            print("confirmVideoConnection", remoteVideo);

            // The pro view is destroyed through the module with a promise, the customer view
            // directly. Then 100 ms passes before printing.
            PromiseImpl destroyed = ReactHost.promise();
            jobs.destroy(tag, destroyed);
            customer.destroy();
            ReactHost.idleFor(100);
            print("destroy", destroyed);

            // Pro events carry the JS tag, customer ones the element id given to the delegate.
            // They print in the order they were added.
            for (ReactHost.Event event : host.events) {
                print("event", event);
            }
        }
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
