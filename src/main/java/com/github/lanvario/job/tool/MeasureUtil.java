/*
 * Builds measurement visuals in a Viro scene: a small red sphere for a picked point, and a white
 * line between two points with a distance label at its midpoint. Every node it creates gets a tag
 * starting with measure_, which isMeasureNode checks, and ignores event handling so it is never
 * hit itself. addLineToView only records the two points as a MeasureLine in the view's list and
 * adds nothing to the scene.
 */
package com.github.lanvario.job.tool;

import android.graphics.Color;

import com.github.lanvario.job.viro.LanvarioViroView;
import com.viro.core.Material;
import com.viro.core.Node;
import com.viro.core.Polyline;
import com.viro.core.Scene;
import com.viro.core.Sphere;
import com.viro.core.Text;
import com.viro.core.Vector;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class MeasureUtil {
  private static final String MEASURE_NODE_PREFIX = "measure_";

  public static boolean isMeasureNode(Node node) {
    String tag = node.getTag();
    return tag != null && tag.startsWith(MEASURE_NODE_PREFIX);
  }

  public static void addMeasureNode(Vector position, LanvarioViroView lanvarioViroView) {
    Scene scene = lanvarioViroView.getScene();
    Node rootNode = scene.getRootNode();

    // Radius 0.005 in scene units, the same units the label code treats as meters.
    Sphere sphere = new Sphere(0.005f);
    Material mat = new Material();
    mat.setDiffuseColor(0xFFFF0000);
    sphere.setMaterials(Collections.singletonList(mat));

    Node sphereNode = new Node();
    sphereNode.setGeometry(sphere);
    sphereNode.setPosition(position);
    sphereNode.setTag(MEASURE_NODE_PREFIX + "sphere");
    // Sphere node is ruled out as an eligible hit.
    sphereNode.setIgnoreEventHandling(true);

    rootNode.addChildNode(sphereNode);
  }

  public static void addLineWithLabel(Vector startPosition, Vector endPosition, LanvarioViroView lanvarioViroView) {
    // Add new line
    Node rootNode = lanvarioViroView.getScene().getRootNode();

    List<Vector> positions = Arrays.asList(
        startPosition,
        endPosition
    );

    Polyline polyline = new Polyline(positions, .003f);
    Material mat = new Material();
    mat.setDiffuseColor(Color.WHITE);
    polyline.setMaterials(Collections.singletonList(mat));

    Node lineNode = new Node();
    lineNode.setGeometry(polyline);
    lineNode.setTag(MEASURE_NODE_PREFIX + "line");
    lineNode.setIgnoreEventHandling(true);

    Vector textNodePos = startPosition.midpoint(endPosition);

    // Create and add text label
    String distanceText = getDistanceLabel(startPosition, endPosition);
    Node textNode = createLineLabel(distanceText, textNodePos, lanvarioViroView);
    // The label is a child of the line node, so removing the line node from the scene also removes
    // its label.
    lineNode.addChildNode(textNode);

    rootNode.addChildNode(lineNode);
  }

  private static Node createLineLabel(String distanceText, Vector position, LanvarioViroView lanvarioViroView) {
    Vector cameraPos = lanvarioViroView.provideView().getLastCameraPositionRealtime();
    Node textNode = new Node();

    // Scale grows with the camera's distance to the midpoint so the label keeps a similar apparent
    // size: 2 m away gives 0.2, 0.5 m gives 0.05.
    float distance = position.distance(cameraPos);
    float scale = .1f * distance;
    Vector scaleVector = new Vector(scale, scale, scale);

    Text t = new Text(
        lanvarioViroView.getViroContext(),
        distanceText,
        "Roboto",
        30,
        0xFF00FFFF,
        1,
        1,
        Text.HorizontalAlignment.CENTER,
        Text.VerticalAlignment.CENTER,
        Text.LineBreakMode.NONE,
        Text.ClipMode.CLIP_TO_BOUNDS,
        1
    );

    textNode.setGeometry(t);
    textNode.setPosition(position);
    textNode.setScale(scaleVector);
    EnumSet<Node.TransformBehavior> enumSet = EnumSet.of(Node.TransformBehavior.BILLBOARD);
    // BILLBOARD turns the label to face the camera.
    textNode.setTransformBehaviors(enumSet);
    textNode.setTag(MEASURE_NODE_PREFIX + "label");
    textNode.setIgnoreEventHandling(true);

    return textNode;
  }

  private static String getDistanceLabel(Vector startPosition, Vector endPosition) {
    // Calculate distance in inches
    double DISTANCE_ROUNDING_FACTOR = 10.0;
    // Meters per inch; dividing the meter distance by it gives inches.
    double METERS_TO_INCHES = 0.0254;
    double distance = startPosition.distance(endPosition);
    double distanceInches = distance / METERS_TO_INCHES;

    String distanceText;

    // Append inches (in) to distance
    if (distanceInches < 10) {
      // Below 10 in one decimal is kept: 0.1 m is 3.937 in, times 10 rounds to 39, shown as "3.9
      // in"; from 10 in up it rounds to whole inches, so 0.5 m, 19.685 in, shows as "20 in".
      distanceInches = Math.round(distanceInches * DISTANCE_ROUNDING_FACTOR);
      distanceText = String.format("%s in", distanceInches / DISTANCE_ROUNDING_FACTOR);
    } else {
      long distanceInt = Math.round(distanceInches);
      distanceText = String.format("%s in", distanceInt);
    }

    return distanceText;
  }

  public static void addLineToView(Vector startPosition, Vector hitPosition, LanvarioViroView lanvarioViroView) {
    lanvarioViroView.getMeasureLines().add(new MeasureLine(startPosition, hitPosition));
  }
}
