/*
 * Robolectric tests of the customer AR job view against a pro AR view rendered through ReactHost.
 * The first test joins both sides to one job and room, calls the customer's GL callbacks by hand,
 * and checks that each sent frame's embedded number reaches the pro side with a camera transform,
 * that an arrow placed by the pro appears among the customer's AR elements, and that capture gives
 * a plain shot plus a flattened one only while the arrow shows. The second test replaces ARCore's
 * Session with a shadow to check the rejection messages when AR is missing or unsupported.
 */
package com.github.lanvario.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.PromiseImpl;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.lanvario.pro.Rgb565Bitmap;
import com.lanvario.pro.ReactHost;
import com.lanvario.pro.job.LanvarioJobManager;
import com.twilio.video.I420Frame;
import com.twilio.video.VideoRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

// The flattened shot copies RGB_565 pixels, which Rgb565Bitmap brings to Robolectric's graphics.
@Config(shadows = Rgb565Bitmap.class)
@RunWith(RobolectricTestRunner.class)
public class CustomerJobARViewTest {

    private ReactHost host;

    @Before
    public void setUp() {
        // A fresh host per test, so views, modules and recorded events never carry over from one
        // test to the next.
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        // Pairs with setUp, so each test closes exactly the host it made.
        host.close();
    }

    /** The 8-bit number ImageUtils.embed wrote: 8 bands of rows down the left edge, white for 1. */
    private static int embeddedNumber(I420Frame frame) {
        // Bits are read most significant first, one per band, so band 0 at the top holds the
        // highest bit.
        int number = 0;
        for (int bit = 0; bit < 8; bit++) {
            // The middle row of band bit: for a frame 128 rows high each band is 16 rows and the
            // rows read are 8, 24, 40 and so on up to 120.
            int row = bit * (frame.height / 8) + frame.height / 16;
            // The & 0xff turns the signed byte into 0 to 255, without which any bright luma would
            // read as negative and never pass 128; for the number 5, only bands 5 and 7 are white.
            number = number << 1 | ((frame.yuvPlanes[0].get(row * frame.yuvStrides[0]) & 0xff) > 128 ? 1 : 0);
        }
        return number;
    }

    @Test
    public void drawnFramesCarryTheirNumberTransformAndFeaturePointsAndCaptureMakesTwoShots() {
        // The pro side joins job-12 and room-12 and prepares its video first; the 1500 ms idle
        // lets those calls run before its view is read.
        int tag = host.render("RCTLanvarioJobViewAR");
        LanvarioJobManager jobs = host.module(LanvarioJobManager.class);
        jobs.connectToSync(tag, "job-12", "pro-sync-token", ReactHost.promise());
        jobs.connectToRoom(tag, "room-12", "pro-video-token", com.facebook.react.bridge.JavaOnlyArray.of("VP8"), ReactHost.promise());
        jobs.prepareLocalVideo(tag, ReactHost.promise());
        ReactHost.idleFor(1500);
        ProJobARView pro = host.view(tag);

        CustomerJobARView customer = new CustomerJobARView(host.activity, host.customerDelegate());
        host.show(customer);
        // Local video is requested before the customer connects, and stays pending until frames
        // are drawn.
        LanvarioResult<Boolean> video = customer.prepareLocalVideo();
        customer.connectToSync("job-12", "customer-sync-token");
        customer.connectToRoom("room-12", "customer-video-token", VideoCodecs.defaults());
        final List<Integer> sentNumbers = Collections.synchronizedList(new ArrayList<Integer>());
        // Records the embedded number of every frame the customer's local track renders, from
        // whichever thread delivers it, hence the synchronized list.
        customer.localVideoTrack.addRenderer(new VideoRenderer() {
            @Override
            public void renderFrame(I420Frame frame) {
                sentNumbers.add(embeddedNumber(frame));
            }
        });
        ReactHost.idleFor(200);

        GL10 gl = ReactHost.gl();
        // The test stands in for the GL renderer and calls the surface callbacks itself, with a 72
        // by 128 surface.
        customer.onSurfaceCreated(gl, null);
        customer.onSurfaceChanged(gl, 72, 128);
        assertTrue(video.isPending());
        // Six draws, each followed by an idle; the assertions below expect five sent frames,
        // numbered 1 to 5.
        for (int i = 0; i < 6; i++) {
            customer.onDrawFrame(gl);
            ReactHost.idleFor(100);
        }
        assertEquals(true, ReactHost.resolved(video));

        // The pro view keeps camera transforms keyed by frame number in a private map, read here
        // by reflection.
        Map<Integer, float[]> transforms = ReflectionHelpers.getField(pro.getLanvarioViroView(), "frameCameraTransformMap");
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4, 5), sentNumbers);
        // Every sent number has a transform on the pro side and the map holds no other keys.
        assertEquals(transforms.keySet(), new java.util.HashSet<>(sentNumbers));
        // Index 15 of a column-major 4x4 matrix is the homogeneous corner, 1 for a rigid camera
        // pose.
        assertEquals(1f, transforms.get(3)[15], 0f);

        // Arrow values go in as comma-separated strings; the y of 0.2 shows up below at transform
        // index 13, the y translation of a column-major matrix.
        Map<String, Object> arrow = new HashMap<>();
        arrow.put("position", "0.1,0.2,-1.0");
        arrow.put("angles", "0,0,0");
        arrow.put("scale", "2,2,2");
        arrow.put("rotation", "0.5");
        pro.setItemInWorld("arrow", arrow);
        ReactHost.idleFor(100);
        List<Bundle> elements = customer.getARElements();
        assertEquals("arrow", elements.get(0).getString("type"));
        assertEquals(0.2f, elements.get(0).getFloatArray("transform")[13], 1e-6f);
        assertEquals(0.5f, elements.get(0).getFloat("rotation"), 0f);

        // The capture settles only after further frames are drawn, hence the three more draws.
        LanvarioResult<ImageData> shot = customer.capture();
        for (int i = 0; i < 3; i++) {
            customer.onDrawFrame(gl);
            ReactHost.idleFor(100);
        }
        ImageData image = ReactHost.resolved(shot);
        assertTrue(new File(image.getUri()).isFile());
        // With the arrow visible, the shot also has a flattened image on disk.
        assertTrue(new File(image.toBundle().getString("flattenedImageUri")).isFile());
        assertEquals("arrow", image.getArElements().get(0).getString("type"));
        assertTrue(image.getFeaturePoints().contains("0.10,-0.20,-1.00"));
        assertNotNull(image.getCameraTransform());

        // Hiding the arrow sends only the hidden flag, with no pose.
        pro.setItemInWorld("arrow", Collections.<String, Object>singletonMap("hidden", true));
        ReactHost.idleFor(100);
        LanvarioResult<ImageData> withoutArrow = customer.capture();
        for (int i = 0; i < 3; i++) {
            customer.onDrawFrame(gl);
            ReactHost.idleFor(100);
        }
        assertNull("a capture with no arrow has no flattened shot", ReactHost.resolved(withoutArrow).toBundle().getString("flattenedImageUri"));

        // A zero matrix with frame number -3 is sent directly, to check that negative numbers keep
        // their sign on arrival.
        customer.sendCameraTransform(new float[16], -3);
        ReactHost.idleFor(100);
        assertTrue("a negative number arrives as sent", transforms.containsKey(-3));
        customer.destroy();
    }

    /** A device whose ARCore is missing or, once installed, does not support the configuration. */
    @Implements(Session.class)
    public static class ShadowDeviceWithoutAR {
        /**
         * Static, so it is set before each prepareLocalVideo that should meet the shadow; when
         * false the Session constructor throws as if ARCore were not installed.
         */
        static boolean installed;

        @Implementation
        protected void __constructor__(Context context) throws UnavailableArcoreNotInstalledException {
            if (!installed) {
                throw new UnavailableArcoreNotInstalledException();
            }
        }

        @Implementation
        protected boolean isSupported(com.google.ar.core.Config config) {
            // Any configuration is reported unsupported, so an installed ARCore still fails.
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowDeviceWithoutAR.class, instrumentedPackages = "com.google.ar.core")
    public void withoutARTheLocalVideoIsRejectedAndTheViewStillCloses() {
        CustomerJobARView unprepared = new CustomerJobARView(host.activity, host.customerDelegate());
        host.show(unprepared);
        // A view destroyed without ever preparing video still resolves true.
        assertEquals(true, ReactHost.resolved(unprepared.destroy()));

        ShadowDeviceWithoutAR.installed = false;
        CustomerJobARView missing = new CustomerJobARView(host.activity, host.customerDelegate());
        host.show(missing);
        // Without ARCore the local video is rejected with this exact message, and the view still
        // closes.
        assertEquals("Please install ARCore", ReactHost.rejected(missing.prepareLocalVideo()).getMessage());
        assertEquals(true, ReactHost.resolved(missing.destroy()));

        ShadowDeviceWithoutAR.installed = true;
        CustomerJobARView unsupported = new CustomerJobARView(host.activity, host.customerDelegate());
        host.show(unsupported);
        // With ARCore present but the configuration unsupported, the message differs.
        assertEquals("This device does not support AR", ReactHost.rejected(unsupported.prepareLocalVideo()).getMessage());
        unsupported.destroy();
    }
}
