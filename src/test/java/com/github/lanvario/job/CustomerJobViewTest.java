/*
 * Robolectric tests of the non-AR customer view: camera permission decides whether
 * prepareLocalVideo resolves or is rejected, capture writes a JPEG file, and events a pro view
 * sends over sync settle the customer's remote-video check and then close it. Each test works
 * against its own ReactHost.
 */
package com.github.lanvario.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.github.lanvario.job.model.ImageData;
import com.lanvario.pro.ReactHost;
import com.twilio.video.CameraCapturer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerJobViewTest {

    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the customer view with the host's customer delegate and attaches it through host.show
     * before a test uses it.
     */
    private CustomerJobView customer() {
        CustomerJobView customer = new CustomerJobView(host.activity, host.customerDelegate());
        host.show(customer);
        return customer;
    }

    @Test
    public void prepareLocalVideoWaitsForTheCameraAndCaptureSavesAJpeg() throws Exception {
        // Permission is granted before the view exists, so the camera can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CustomerJobView customer = customer();

        LanvarioResult<Boolean> video = customer.prepareLocalVideo();
        // The result stays pending until the main looper runs for a while.
        assertTrue(video.isPending());
        ReactHost.idleFor(100);
        assertEquals(true, ReactHost.resolved(video));

        LanvarioResult<ImageData> shot = customer.capture();
        ReactHost.idleFor(100);
        File jpeg = new File(ReactHost.resolved(shot).getUri());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // Every JPEG begins with the start-of-image marker FF D8, so these two bytes show the file
        // is a JPEG.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);

        // A customer app may inflate the view from its layout instead.
        CustomerJobView inflated = new CustomerJobView(host.activity, Robolectric.buildAttributeSet().build(), host.customerDelegate());
        // The inflated view is never shown, yet playCameraSound still resolves true.
        assertEquals(true, ReactHost.resolved(inflated.playCameraSound()));
    }

    @Test
    public void prepareLocalVideoRejectsWhenTheCameraFails() {
        // With camera permission denied, the rejection carries CameraCapturer's permission error
        // code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        LanvarioResult<Boolean> video = customer().prepareLocalVideo();
        ReactHost.idleFor(100);

        assertEquals(CameraCapturer.ERROR_CAMERA_PERMISSION_NOT_GRANTED, ReactHost.rejected(video).getCode());
    }

    @Test
    public void proEventsSettleTheRemoteVideoAndCloseTheCustomerView() {
        int tag = host.render("RCTLanvarioJobView");
        ProJobView pro = host.view(tag);
        pro.connectToSync("job-11", "pro-sync-token");
        CustomerJobView customer = customer();
        customer.connectToSync("job-11", "customer-sync-token");
        customer.connectToRoom("room-11", "customer-video-token", VideoCodecs.defaults());
        ReactHost.idleFor(100);

        // PRO_IGNORING_VIDEO is sent first; the later VIDEO_DATA_RECEIVED does not turn the check
        // true, so confirmVideoConnection resolves false.
        pro.sendEvent("PRO_IGNORING_VIDEO", "");
        ReactHost.idleFor(100);
        pro.sendEvent("VIDEO_DATA_RECEIVED", "");
        ReactHost.idleFor(100);
        assertEquals(false, ReactHost.resolved(customer.confirmVideoConnection()));

        // CLOSE_LANVARIO empties the customer view and logs a disconnect that names the room.
        pro.sendEvent("CLOSE_LANVARIO", "");
        ReactHost.idleFor(100);
        assertEquals(0, customer.getChildCount());
        assertTrue(host.events("customerLog").stream().anyMatch(e -> e.data.get("message").equals("Disconnected from room-11")));
    }
}
