/*
 * Exercises the offline vision manager's commands against a plain camera view and an AR view under
 * Robolectric. The first test registers a back camera and a camcorder profile, then drives
 * preview, capture, recording, clear and destroy, checking the files produced and the camera's
 * state. The second runs under a German locale and checks several things: AR taps with the
 * render-time tool and a later tool create scene nodes, a capture reports the transform, feature
 * points and elements, and a repeated stop or a zero-size scene ends in an error. Each command
 * goes through call, and the tests read the resolved value or rejection code from the promise it
 * returns.
 */
package com.lanvario.pro.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.github.lanvario.job.offline.LanvarioVisionView;
import com.github.lanvario.job.offline.LanvarioVisionViewAR;
import com.viro.core.Node;
import com.lanvario.pro.ReactHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanvarioVisionManagerTest {

    private ReactHost host;
    private LanvarioVisionManager vision;

    @Before
    public void setUp() {
        host = new ReactHost();
        vision = host.module(LanvarioVisionManager.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Sends a command by name with its arguments to the vision manager and hands back the promise
     * the test inspects.
     */
    private PromiseImpl call(String method, Object... args) {
        return ReactHost.call(vision, method, args);
    }

    @Test
    public void visionViewPreviewsCapturesRecordsClearsAndIsDestroyed() throws Exception {
        // A back-facing camera 0 and a high-quality MPEG-4/H.264 camcorder profile for it are
        // registered before the view is rendered.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_HIGH, 0, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 1));
        int tag = host.render("RCTLanvarioVisionView");

        assertEquals(true, call("prepareLocalVideo", tag).getValue());
        LanvarioVisionView view = host.view(tag);
        SurfaceView preview = (SurfaceView) view.getChildAt(0);
        // Robolectric creates no real surface, so the test calls surfaceCreated on every
        // registered callback itself before checking that the preview runs.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        // The camera is reached by reflection through the experience and its camera video
        // provider, so these field names must match.
        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(view, "experience"), "cameraVideoProvider"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size pictureSize = camera.getParameters().getPictureSize();
        // Two captures in a row check that a second capture also works; each file starts with the
        // JPEG start-of-image marker FF D8 and decodes to the camera's picture size.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> image = ((ReadableMap) call("capture", tag).getValue()).toHashMap();
            File picture = new File((String) image.get("uri"));
            byte[] jpeg = Files.readAllBytes(picture.toPath());
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            BufferedImage decoded = ImageIO.read(picture);
            assertEquals(pictureSize.width, decoded.getWidth());
            assertEquals(pictureSize.height, decoded.getHeight());
        }

        assertEquals(true, call("toggleRecordingStatus", tag, true).getValue());
        assertEquals(true, call("toggleRecordingStatus", tag, false).getValue());
        // Stopping the recording emits onRecordEnd with a uri that names an .mp4 file.
        assertTrue(host.events("onRecordEnd").get(0).data.get("uri").toString().endsWith(".mp4"));

        assertEquals(true, call("clear", tag).getValue());
        assertEquals(true, call("destroy", tag).getValue());
        assertTrue(shadowOf(camera).isReleased());
        // A tag that belongs to a shot view is rejected with code lanvario_job instead of being
        // cleared.
        assertEquals("lanvario_job", call("clear", host.render("RCTLanvarioShotView")).getCode());
    }

    // A device whose language writes decimal commas.
    @Test
    @Config(qualifiers = "de-rDE")
    public void arVisionViewPlacesToolsCapturesRecordsAndClears() {
        int tag = host.render("RCTLanvarioVisionViewAR", "tool", "measure");
        PromiseImpl prepared = call("prepareLocalVideo", tag);
        // The AR view needs 1500 ms of idling before its prepare promise resolves.
        ReactHost.idleFor(1500);
        assertEquals(true, prepared.getValue());
        LanvarioVisionViewAR view = host.view(tag);
        View scene = view.getChildAt(0);
        Node root = view.getLanvarioViroView().getScene().getRootNode();

        // The device sees a wall of feature points 1 m ahead; taps hit it with the tool given at render.
        ReactHost.tap(scene, 160, 200);
        ReactHost.tap(scene, 200, 240);
        host.uiManager.updateView(tag, "RCTLanvarioVisionViewAR", JavaOnlyMap.of("tool", "arrow"));
        ReactHost.tap(scene, 150, 230);
        // Two taps with measure give two spheres and a line, and the tap after switching to arrow
        // adds an arrow, all in tap order.
        assertEquals(java.util.Arrays.asList("measure_sphere", "measure_sphere", "measure_line", "arrow_transform"),
                tags(root));

        PromiseImpl shot = call("capture", tag);
        ReactHost.idleFor(400);
        Map<String, Object> image = ((ReadableMap) shot.getValue()).toHashMap();
        assertTrue(new File((String) image.get("uri")).isFile());
        assertTrue(new File((String) image.get("flattenedImageUri")).isFile());
        // The camera transform is a flat 4 by 4 matrix of 16 numbers.
        assertEquals(16, ((java.util.List<?>) image.get("cameraTransform")).size());
        // The point is written with dots even under the German locale, so the string format does
        // not follow the device's decimal separator.
        assertTrue(((java.util.List<?>) image.get("featurePoints")).contains("0.10,0.20,-1.00"));
        java.util.List<?> elements = (java.util.List<?>) image.get("arElements");
        assertEquals("measurement", ((Map<?, ?>) elements.get(0)).get("type"));
        // The measurement's start lies on the wall at z = -1, within 0.05.
        assertEquals(-1.0, (Double) ((java.util.List<?>) ((Map<?, ?>) elements.get(0)).get("from")).get(2), 0.05);
        assertEquals("arrow", ((Map<?, ?>) elements.get(1)).get("type"));

        call("toggleRecordingStatus", tag, true);
        call("toggleRecordingStatus", tag, false);
        assertTrue(new File(host.events("onRecordEnd").get(0).data.get("uri").toString()).isFile());
        // Stopping again finds no recording, which JS hears of.
        call("toggleRecordingStatus", tag, false);
        // Exactly one onLanvarioError arrives, from the third toggle alone.
        assertEquals(1, host.events("onLanvarioError").size());

        // Before the scene view is laid out there is no picture to take: the capture is refused.
        View viro = ReflectionHelpers.getField(view.getLanvarioViroView(), "mViroView");
        // Laying the scene view out at zero size leaves nothing to capture, and the capture then
        // rejects with code 600.
        viro.layout(0, 0, 0, 0);
        PromiseImpl refused = call("capture", tag);
        ReactHost.idleFor(400);
        assertEquals("600", refused.getCode());

        assertEquals(true, call("clear", tag).getValue());
        // Clear removes every child of the root, the tool nodes included.
        assertTrue(tags(root).isEmpty());
        assertEquals(true, call("destroy", tag).getValue());
    }

    /**
     * Collects the tags of the root's direct children in order, without descending further.
     */
    private static java.util.List<String> tags(Node root) {
        java.util.List<String> tags = new java.util.ArrayList<>();
        for (Node node : root.getChildNodes()) {
            tags.add(node.getTag());
        }
        return tags;
    }
}
