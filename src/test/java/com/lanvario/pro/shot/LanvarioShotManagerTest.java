/*
 * Tests the shot manager on a shot view that shows a saved photo with AR elements placed over it
 * from a stored camera transform and feature points. The main test writes a blue PNG, hooks the
 * event emitter so that flattening runs as soon as the image loads, and checks the nodes that get
 * built. It then covers the feature-point toggle, adding, selecting, editing and deleting texts,
 * flattening to JPEG, clearing, loading a second photo and closing right after adding a text. The
 * second test checks that a tool passed at render handles a tap. Node tags and element bundles are
 * read in scene order, so the expected lists depend on that order.
 */
package com.lanvario.pro.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.github.lanvario.job.shot.LanvarioShotView;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.lanvario.pro.ReactHost;
import com.viro.core.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanvarioShotManagerTest {

    /**
     * Identity pose with zero translation, used as the photo's camera transform.
     */
    private static final JavaOnlyArray IDENTITY = JavaOnlyArray.of(
            1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);

    private ReactHost host;
    private LanvarioShotManager shots;

    @Before
    public void setUp() {
        host = new ReactHost();
        shots = host.module(LanvarioShotManager.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Tags of the root's direct children in order; a child with no tag gives a null entry.
     */
    private static List<String> tags(LanvarioShotView view) {
        List<String> tags = new ArrayList<>();
        for (Node node : view.getScene().getRootNode().getChildNodes()) {
            tags.add(node.getTag());
        }
        return tags;
    }

    /**
     * Fixed tap point; the tests below find the text added by addText there.
     */
    private static void tapCentre(View view) {
        ReactHost.tap(view, 160, 235);
    }

    @Test
    public void shotShowsItsElementsEditsTextsAndFlattensToAJpeg() throws Exception {
        // A 200 by 300 solid blue PNG saved in the app cache gives the view a real file to load.
        Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // JS flattens the shot as soon as it hears that the image is loaded.
        PromiseImpl flattenedOnLoad = ReactHost.promise();
        RCTEventEmitter recorder = host.context.getJSModule(RCTEventEmitter.class);
        // The replacement emitter first forwards each event to the original recorder and then
        // flattens on onImageLoaded, as JS would.
        host.context.registerJSModule(RCTEventEmitter.class, (target, name, data) -> {
            recorder.receiveEvent(target, name, data);
            if (name.equals("onImageLoaded")) {
                shots.convertToImage(target, flattenedOnLoad);
            }
        });
        // Four elements: a measurement from (0, 0, -1) to (0.1, 0, -1), an arrow at (0, 0, -1)
        // rotated 0.5, a text at (0.2, 0.2, -1), and a sticker with no other fields; the sticker
        // builds no node and is absent from the flattened elements later.
        int tag = host.render("RCTLanvarioShotView",
                "imageUrl", file.getAbsolutePath(),
                "cameraTransformData", IDENTITY,
                "featurePointsData", JavaOnlyArray.of("0.00,0.00,-1.00", "0.10,0.10,-1.00", "-0.10,-0.10,-1.00"),
                "arElements", JavaOnlyArray.of(
                        JavaOnlyMap.of("type", "measurement", "from", JavaOnlyArray.of(0.0, 0.0, -1.0),
                                "to", JavaOnlyArray.of(0.1, 0.0, -1.0)),
                        JavaOnlyMap.of("type", "arrow", "transform", JavaOnlyArray.of(
                                1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0, 1.0),
                                "rotation", 0.5),
                        JavaOnlyMap.of("type", "text", "text", "Valve", "transform", JavaOnlyArray.of(
                                1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.2, 0.2, -1.0, 1.0)),
                        JavaOnlyMap.of("type", "sticker")));
        LanvarioShotView view = host.view(tag);
        ImageView background = (ImageView) view.getChildAt(0);
        // Polls for the photo for up to 250 rounds of 20 ms real sleep plus idling, about five
        // seconds.
        for (int i = 0; i < 250 && background.getDrawable() == null; i++) {
            Thread.sleep(20);
            ReactHost.idleFor(20);
        }
        ReactHost.idleFor(300);
        assertEquals(1, host.events("onImageLoaded").size());
        assertTrue(new File((String) ((ReadableMap) flattenedOnLoad.getValue()).toHashMap().get("uri")).isFile());
        // The first root child has no tag; the measurement gives two spheres and a line, then the
        // arrow and the text follow, six children in all.
        assertEquals(java.util.Arrays.asList(null, "measure_sphere", "measure_sphere", "measure_line", "arrow_transform",
                "text_transform"), tags(view));

        // After turning the points off and then on, the root child at index 6 holds one node per
        // feature point, three here.
        host.uiManager.updateView(tag, "RCTLanvarioShotView", JavaOnlyMap.of("showFeaturePoints", false));
        host.uiManager.updateView(tag, "RCTLanvarioShotView", JavaOnlyMap.of("showFeaturePoints", true));
        Node featurePoints = view.getScene().getRootNode().getChildNodes().get(6);
        assertEquals(3, featurePoints.getChildNodes().size());
        // Turning them off again empties that same node.
        host.uiManager.updateView(tag, "RCTLanvarioShotView", JavaOnlyMap.of("showFeaturePoints", false));
        assertEquals(0, featurePoints.getChildNodes().size());

        assertEquals(true, ReactHost.call(shots, "addText", tag, "Pipe").getValue());
        ReactHost.idleFor(300);
        // Child 1 is the scene view that takes touches; child 0 is the photo.
        View scene = view.getChildAt(1);
        tapCentre(scene);
        assertEquals("Pipe", host.events("onTextSelected").get(0).data.get("text"));
        // updateText changes only the selected text, so Valve stays as it was and the list keeps
        // element order.
        assertEquals(true, ReactHost.call(shots, "updateText", tag, "Pipe 2").getValue());
        ReactHost.idleFor(300);
        List<?> texts = texts(((LanvarioViroSceneView) view.getLanvarioViroView()).getARElements());
        assertEquals(java.util.Arrays.asList("Valve", "Pipe 2"), texts);

        PromiseImpl image = ReactHost.promise();
        shots.convertToImage(tag, image);
        ReactHost.idleFor(100);
        Map<String, Object> flattened = ((ReadableMap) image.getValue()).toHashMap();
        byte[] jpeg = Files.readAllBytes(new File((String) flattened.get("uri")).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Four elements: measurement, arrow, Valve and Pipe 2; the sticker is not carried over.
        assertEquals(4, ((List<?>) flattened.get("arElements")).size());

        // The centre tap selects Pipe 2 again, so deleteText removes it and not Valve.
        tapCentre(scene);
        assertEquals(true, ReactHost.call(shots, "deleteText", tag).getValue());
        assertEquals(java.util.Arrays.asList("Valve"),
                texts(((LanvarioViroSceneView) view.getLanvarioViroView()).getARElements()));

        PromiseImpl cleared = ReactHost.promise();
        shots.clear(tag, cleared);
        ReactHost.idleFor(100);
        assertEquals(true, cleared.getValue());
        assertTrue(((LanvarioViroSceneView) view.getLanvarioViroView()).getARElements().isEmpty());

        // JS shows another photo in the same shot view.
        host.uiManager.updateView(tag, "RCTLanvarioShotView", JavaOnlyMap.of("imageUrl", file.getAbsolutePath()));
        // Waits up to about five seconds for a second onImageLoaded event.
        for (int i = 0; i < 250 && host.events("onImageLoaded").size() < 2; i++) {
            Thread.sleep(20);
            ReactHost.idleFor(20);
        }
        assertEquals(2, host.events("onImageLoaded").size());
        // The view still has two children after the new photo loads, the photo and the scene, and
        // the first one has a drawable.
        assertEquals(2, view.getChildCount());
        assertTrue(((ImageView) view.getChildAt(0)).getDrawable() != null);

        // JS closes the shot right after adding a text, before its label is built.
        ReactHost.call(shots, "addText", tag, "Gauge");
        // The Gauge text's node is second from the end of the root's children; its first child is
        // where the label's nodes would hang.
        List<Node> rootNodes = view.getScene().getRootNode().getChildNodes();
        Node gaugeRotation = rootNodes.get(rootNodes.size() - 2).getChildNodes().get(0);
        // Destroy comes before any idling, so the label building still pending for Gauge finds the
        // shot closed and adds nothing.
        assertEquals(true, ReactHost.call(shots, "destroy", tag).getValue());
        ReactHost.idleFor(300);
        assertTrue("the closed label is not built", gaugeRotation.getChildNodes().isEmpty());
    }

    @Test
    public void aToolGivenAtRenderIsUsedOnceTheSceneIsSetUp() {
        // imageUrl is a bare file name, and the scene is tapped right away with no idling.
        int tag = host.render("RCTLanvarioShotView", "tool", "measure", "imageUrl", "shot.png",
                "cameraTransformData", IDENTITY, "featurePointsData", JavaOnlyArray.of("0.00,0.00,-1.00"));
        LanvarioShotView view = host.view(tag);
        tapCentre(view.getChildAt(1));
        // One tap with measure gives a single sphere after the untagged first child.
        assertEquals(java.util.Arrays.asList(null, "measure_sphere"), tags(view));
    }

    /**
     * Strings of the text elements in list order; elements of other types are skipped.
     */
    private static List<String> texts(List<android.os.Bundle> elements) {
        List<String> texts = new ArrayList<>();
        for (android.os.Bundle element : elements) {
            if ("text".equals(element.getString("type"))) {
                texts.add(element.getString("text"));
            }
        }
        return texts;
    }
}
