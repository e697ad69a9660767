/*
 * Drives the pro-side AR job view under Robolectric, with a customer AR view in the same process
 * as the other party and a local HTTP server that answers object-detection requests. The first
 * test joins both sides to one job and room and draws customer frames until an annotation appears.
 * It then checks the stored per-frame camera transforms, the feature points, the posted request
 * body, the annotation, tool switching and destruction. The other two tests feed camera transforms
 * and frame numbers to the scene directly, checking how transforms are applied and dropped and how
 * a tool given at render places an arrow. Private scene state is read by reflection through field
 * names, so those names must match the scene class.
 */
package com.lanvario.pro.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.github.lanvario.job.CustomerJobARView;
import com.github.lanvario.job.ProJobARView;
import com.github.lanvario.job.VideoCodecs;
import com.github.lanvario.job.model.RemoteCameraTransform;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.tool.ViroArrowHandler;
import com.github.lanvario.job.tool.ViroMeasureHandler;
import com.github.lanvario.job.viro.FeaturePointCloud;
import com.github.lanvario.job.viro.FrameNumber;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.lanvario.pro.ReactHost;
import com.sun.net.httpserver.HttpServer;
import com.viro.core.Vector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanvarioJobViewARTest {

    private ReactHost host;
    private HttpServer detectionServer;
    /**
     * Request bodies in arrival order; synchronized because the server's handler thread adds to it
     * while the test thread reads it.
     */
    private final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

    /**
     * An object detection service on this machine: its first answer breaks off mid-body, then it
     * answers every frame with two detections.
     */
    @Before
    public void setUp() throws Exception {
        host = new ReactHost();
        // Port 0 lets the system pick a free port, which the test reads back from getAddress()
        // when it sets the detection URL.
        detectionServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        detectionServer.createContext("/detect", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posted.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // The count already includes the body just added, so only the very first request takes
            // this branch.
            if (posted.size() == 1) {
                // Declaring 100 bytes but writing one before closing leaves the client with a
                // truncated body; the annotation asserted later shows that frames are still sent
                // and answered after this failure.
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write('[');
                exchange.close();
                return;
            }
            // Two detections; the test expects only the first, "Laptop", to become an annotation.
            byte[] answer = ("[{\"x\":100,\"y\":150,\"w\":120,\"h\":80,\"name\":\"Laptop\"},"
                    + "{\"x\":0,\"y\":0,\"w\":10,\"h\":10,\"name\":\"fios router\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        detectionServer.start();
    }

    @After
    public void tearDown() {
        // A delay of zero stops the server without waiting for open exchanges to finish.
        detectionServer.stop(0);
        host.close();
    }

    @Test
    public void arJobViewFollowsTheCustomersArStreamSetsToolsAndAnnotatesTheFirstDetection() throws Exception {
        int tag = host.render("RCTLanvarioJobViewAR");
        LanvarioJobManager jobs = host.module(LanvarioJobManager.class);
        // Both the pro side here and the customer view below join job-4 and room-4.
        jobs.connectToSync(tag, "job-4", "pro-sync-token", ReactHost.promise());
        jobs.connectToRoom(tag, "room-4", "pro-video-token", JavaOnlyArray.of("VP8"), ReactHost.promise());
        PromiseImpl prepared = ReactHost.promise();
        jobs.prepareLocalVideo(tag, prepared);
        // The preparation promise is still pending after 900 ms of idling and resolved by 1500 ms,
        // which pins when the scene setup completes.
        ReactHost.idleFor(900);
        assertTrue("the scene is prepared after a second", !prepared.isSettled());
        ReactHost.idleFor(600);
        assertEquals(true, prepared.getValue());
        // The detection URL is set only after preparation and carries the port the server was
        // given.
        host.uiManager.updateView(tag, "RCTLanvarioJobViewAR", JavaOnlyMap.of(
                "objectDetectionUrl", "http://127.0.0.1:" + detectionServer.getAddress().getPort() + "/detect"));
        ProJobARView pro = host.view(tag);
        LanvarioViroSceneView scene = (LanvarioViroSceneView) pro.getLanvarioViroView();

        CustomerJobARView customer = new CustomerJobARView(host.activity, host.customerDelegate());
        host.show(customer);
        customer.prepareLocalVideo();
        customer.connectToSync("job-4", "customer-sync-token");
        customer.connectToRoom("room-4", "customer-video-token", VideoCodecs.defaults());
        ReactHost.idleFor(200);
        GL10 gl = ReactHost.gl();
        // The surface callbacks are invoked by hand with a 72 by 128 surface, so the customer
        // renderer has a size before frames are drawn.
        customer.onSurfaceCreated(gl, null);
        customer.onSurfaceChanged(gl, 72, 128);
        for (int i = 0; i < 10; i++) {
            customer.onDrawFrame(gl);
            ReactHost.idleFor(50);
        }
        Map<String, ?> annotations = ReflectionHelpers.getField(scene, "viroAnnotationTextHandlerMap");
        // Polls for at most 250 more frames, about five seconds of real sleep, until an annotation
        // appears; the sleeps give the server's own thread real time to answer.
        for (int i = 0; i < 250 && annotations.isEmpty(); i++) {
            customer.onDrawFrame(gl);
            Thread.sleep(20);
            ReactHost.idleFor(20);
        }
        ReactHost.idleFor(300);

        PromiseImpl video = ReactHost.promise();
        jobs.confirmVideoConnection(tag, video);
        ReactHost.idle();
        assertEquals("the customer's video reached the FrameExtractRemoteView", true, video.getValue());
        Map<Integer, float[]> transforms = ReflectionHelpers.getField(scene, "frameCameraTransformMap");
        // Frames 1 to 5 must all have stored transforms; other keys may also be present.
        assertTrue(transforms.keySet().containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5)));
        assertTrue(contains(((FeaturePointCloud) ReflectionHelpers.getField(scene, "fpCloud")).pointIterator(),
                new Vector(0.3f, 0.3f, -1f)));
        // The first request body, the one answered with the broken reply, is a JSON object that
        // begins with an image field.
        assertTrue(posted.get(0).startsWith("{\"image\":\""));
        // Only the first detection becomes an annotation; the second name never appears among the
        // keys.
        assertEquals(Collections.singleton("Laptop"), annotations.keySet());

        host.uiManager.updateView(tag, "RCTLanvarioJobViewAR", JavaOnlyMap.of("tool", "arrow"));
        assertTrue(ReflectionHelpers.getField(scene, "tool") instanceof ViroArrowHandler);
        // A freshly created arrow handler passed to replaceTool does not displace the scene's own
        // arrowHandler, so the tool stays the same instance as before.
        scene.replaceTool(ToolHandlers.create("arrow", pro, host.activity));
        assertSame("another arrow keeps the one arrow as the tool",
                ReflectionHelpers.getField(scene, "arrowHandler"), ReflectionHelpers.getField(scene, "tool"));
        host.uiManager.updateView(tag, "RCTLanvarioJobViewAR", JavaOnlyMap.of("tool", "measure"));
        assertTrue(ReflectionHelpers.getField(scene, "tool") instanceof ViroMeasureHandler);
        // pen maps to no tool handler and leaves the tool field null.
        host.uiManager.updateView(tag, "RCTLanvarioJobViewAR", JavaOnlyMap.of("tool", "pen"));
        assertNull(ReflectionHelpers.getField(scene, "tool"));

        // The customer is destroyed first; the pro destroy promise then resolves true within 400
        // ms of idling.
        customer.destroy();
        PromiseImpl destroyed = ReactHost.promise();
        jobs.destroy(tag, destroyed);
        ReactHost.idleFor(400);
        assertEquals(true, destroyed.getValue());
    }

    @Test
    public void aFrameNumberAppliesItsStoredTransformOnceAndDropsOlderOnes() {
        int tag = host.render("RCTLanvarioJobViewAR");
        PromiseImpl prepared = ReactHost.promise();
        host.module(LanvarioJobManager.class).prepareLocalVideo(tag, prepared);
        ReactHost.idleFor(1500);
        LanvarioViroSceneView scene = (LanvarioViroSceneView) ((ProJobARView) host.view(tag)).getLanvarioViroView();
        // Each pose keeps the translation in elements 12 to 14, so frame n puts the camera at (n,
        // 0, 0).
        for (int frame = 5; frame <= 8; frame++) {
            float[] pose = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, frame, 0, 0, 1};
            scene.storeCameraTransform(new RemoteCameraTransform(pose, frame));
        }

        // Consuming frame 8 applies its pose, giving position (8, 0, 0), and empties the map: the
        // older frames 5 to 7 are removed along with it.
        scene.consume(new FrameNumber(8));
        assertEquals(new Vector(8f, 0f, 0f), scene.provideView().getLastCameraPositionRealtime());
        Map<Integer, float[]> left = ReflectionHelpers.getField(scene, "frameCameraTransformMap");
        assertTrue(left.isEmpty());

        // A null frame number and frame 6, already dropped, both leave the camera where frame 8
        // put it.
        scene.consume(new FrameNumber(null));
        scene.consume(new FrameNumber(6));
        assertEquals(new Vector(8f, 0f, 0f), scene.provideView().getLastCameraPositionRealtime());
    }

    @Test
    public void anArrowGivenAtRenderIsAppliedOnceTheSceneIsSetUpAndPlacedByATap() {
        // The arrow tool arrives as a render prop before the scene exists; the tap below shows it
        // is in effect once preparation has finished.
        int tag = host.render("RCTLanvarioJobViewAR", "tool", "arrow");
        LanvarioJobManager jobs = host.module(LanvarioJobManager.class);
        jobs.connectToSync(tag, "job-11", "pro-sync-token", ReactHost.promise());
        jobs.prepareLocalVideo(tag, ReactHost.promise());
        ReactHost.idleFor(1500);
        LanvarioViroSceneView scene = (LanvarioViroSceneView) ((ProJobARView) host.view(tag)).getLanvarioViroView();
        // An identity pose for frame 1, consumed at once, puts the camera at the origin, and a
        // single feature point at (0, 0, -1) gives the tap something to hit.
        scene.storeCameraTransform(new RemoteCameraTransform(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, 1));
        scene.consume(new FrameNumber(1));
        scene.setFeaturePoints(java.util.Arrays.asList("0.00,0.00,-1.00"));

        ReactHost.tap(scene.provideView(), 160, 235);
        // The arrow is the last child added to the root node.
        List<com.viro.core.Node> nodes = scene.getScene().getRootNode().getChildNodes();
        com.viro.core.Node arrow = nodes.get(nodes.size() - 1);
        assertEquals("arrow_transform", arrow.getTag());

        // Two fingers that move apart by less than the threshold leave the arrow's size alone.
        Vector size = arrow.getScaleRealtime();
        // Spans 200 to 260 widen the gap between the fingers by 60 pixels in three 20-pixel steps.
        pinch(scene.provideView(), 200, 220, 240, 260);
        assertEquals(size, arrow.getScaleRealtime());
    }

    /** Two fingers on a line through (160, 235), put down the first span apart, then each next. */
    private static void pinch(View view, float... spans) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // For n spans there are n + 3 events: first finger down, second finger down, n - 1 moves,
        // second finger up, last finger up; four spans give seven.
        int[] actions = new int[spans.length + 3];
        actions[0] = MotionEvent.ACTION_DOWN;
        // Shifting the pointer index into the action marks finger 1 as the one going down or up.
        actions[1] = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        java.util.Arrays.fill(actions, 2, spans.length + 1, MotionEvent.ACTION_MOVE);
        actions[spans.length + 1] = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        actions[spans.length + 2] = MotionEvent.ACTION_UP;
        for (int i = 0; i < actions.length; i++) {
            // Uses index i - 1 clamped to the span range, so both down events use the first span,
            // each move uses the next one, and both up events reuse the last; spans 200, 220, 240,
            // 260 give 200, 200, 220, 240, 260, 260, 260.
            float span = spans[Math.max(0, Math.min(i - 1, spans.length - 1))];
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about x = 160 at y = 235, so a span of 200 puts them
            // at x = 60 and x = 260.
            at[0].x = 160 - span / 2;
            at[1].x = 160 + span / 2;
            at[0].y = at[1].y = 235;
            // The first and last events carry one pointer, all the others two.
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            // All events share one down time and are spaced 20 ms apart.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ReactHost.idleFor(100);
    }

    /**
     * Linear scan that consumes the iterator and compares points with Vector.equals.
     */
    private static boolean contains(Iterator<Vector> points, Vector point) {
        while (points.hasNext()) {
            if (points.next().equals(point)) {
                return true;
            }
        }
        return false;
    }
}
