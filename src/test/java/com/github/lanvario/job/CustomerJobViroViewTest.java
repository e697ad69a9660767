/*
 * Robolectric test of the Viro-based customer view against a pro AR view. The customer prepares
 * local video before joining the room, the pro side then confirms remote video and holds a camera
 * transform per received frame, and capture writes a file. Last, it stops and restarts the
 * customer's capturer and checks it stays registered only once among the Viro view's frame
 * listeners.
 */
package com.github.lanvario.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.viro.ViroTwilioVideoCapturer;
import com.lanvario.pro.ReactHost;
import com.lanvario.pro.job.LanvarioJobManager;
import com.twilio.video.VideoCapturer;
import com.twilio.video.VideoFrame;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomerJobViroViewTest {

    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void trackingStartsTheVideoWhoseFramesCarryTransformsAndCaptureSavesAJpeg() {
        int tag = host.render("RCTLanvarioJobViewAR");
        LanvarioJobManager jobs = host.module(LanvarioJobManager.class);
        jobs.connectToSync(tag, "job-13", "pro-sync-token", ReactHost.promise());
        jobs.connectToRoom(tag, "room-13", "pro-video-token", JavaOnlyArray.of("VP8"), ReactHost.promise());
        jobs.prepareLocalVideo(tag, ReactHost.promise());
        // Lets the pro side's connect and prepare calls run before its view is read.
        ReactHost.idleFor(1500);
        ProJobARView pro = host.view(tag);

        CustomerJobViroView customer = new CustomerJobViroView(host.activity, host.customerDelegate());
        host.show(customer);
        customer.connectToSync("job-13", "customer-sync-token");
        // Unlike the AR test, video is ready before the room is joined, and resolves after a short
        // idle.
        LanvarioResult<Boolean> video = customer.prepareLocalVideo();
        assertTrue(video.isPending());
        ReactHost.idleFor(100);
        assertEquals(true, ReactHost.resolved(video));
        customer.connectToRoom("room-13", "customer-video-token", VideoCodecs.defaults());
        // Gives frames time to flow, so the pro side can collect transforms.
        ReactHost.idleFor(500);

        com.facebook.react.bridge.PromiseImpl remoteVideo = ReactHost.promise();
        jobs.confirmVideoConnection(tag, remoteVideo);
        // Runs pending work so the promise is settled before its value is read.
        ReactHost.idle();
        assertEquals(true, remoteVideo.getValue());
        Map<Integer, float[]> transforms = ReflectionHelpers.getField(pro.getLanvarioViroView(), "frameCameraTransformMap");
        // Only a lower bound on the number of frames with transforms is checked.
        assertTrue(transforms.size() >= 5);
        float[] pose = transforms.values().iterator().next();
        assertEquals(1f, pose[15], 0f);
        // Index 14 is the z translation in column-major order, and it is zero here.
        assertEquals(0f, pose[14], 0f);

        LanvarioResult<ImageData> shot = customer.capture();
        ReactHost.idleFor(100);
        assertTrue(new File(ReactHost.resolved(shot).getUri()).isFile());

        // The video service stops the capturer and starts it again: it still reads each frame once.
        ViroTwilioVideoCapturer capturer = ReflectionHelpers.getField(customer, "capturer");
        java.util.List<?> frameListeners = ReflectionHelpers.getField(ReflectionHelpers.getField(customer, "mViroView"), "mFrameListeners");
        // After a stop and a restart the capturer must still appear exactly once in the listener
        // list, or each frame would be read twice.
        capturer.stopCapture();
        capturer.startCapture(capturer.getSupportedFormats().get(0), new VideoCapturer.Listener() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
            }
        });
        assertEquals(1, java.util.Collections.frequency(frameListeners, capturer));
        customer.destroy();
    }
}
