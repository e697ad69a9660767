package com.github.lanvario.job.tool;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.lanvario.job.R;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.viro.core.AndroidViewTexture;
import com.viro.core.Geometry;
import com.viro.core.Material;
import com.viro.core.Node;
import com.viro.core.Quad;
import com.viro.core.Text;
import com.viro.core.Vector;
import com.viro.core.ViroView;

import java.util.Arrays;

/**
 * Utility methods to create text nodes in Viro
 */
public class TextUtil {

    /**
     * Every tag written by setTag starts with this prefix, so isTextNode matches the text,
     * selection, box and transform nodes alike.
     */
    private static final String TEXT_NODE_PREFIX = "text_";

    /**
     * Is this node probably a text node?  Note also it could be the "selection" node inside of the top-level text node.
     * This method only checks the tag and does not actually cast the node to a text node.
     *
     * @param node A high-level (not a child) of any arbitrary node.
     * @return true if the passed in Node is possibly a text node
     */
    public static boolean isTextNode(Node node) {

        // A node with no tag is never treated as a text node.
        boolean result = false;
        String tag = node.getTag();
        if (tag != null) {
            result = tag.startsWith(TEXT_NODE_PREFIX);
        }
        return result;
    }

    /**
     * Sets the tag for a text node.
     * @param node That should have its tag set to a textNode.
     * @param tag The name of the tag, prefixed with the text node prefix.
     */
    public static void setTag(Node node, String tag) {
        // Callers pass only the suffix; for example "box" is stored as "text_box".
        node.setTag(TEXT_NODE_PREFIX + tag);
    }


    /**
     * Creates a new node that contains the text that has been passed in
     */
    public static Node createTextNode(String text, LanvarioViroView lanvarioViroView, Integer width, Integer height) {
        Node textNode = new Node();
        // One line with no line breaks and clipped to bounds, so text wider than width is cut off
        // rather than wrapped.
        textNode.setGeometry(new Text.TextBuilder()
                // core attrs
                .viroContext(lanvarioViroView.getViroContext())
                .textString(text)

                // layout attrs
                .fontFamilies("Roboto")
                .fontSize(300)
                .height(height)
                .width(width)

                // visual attrs
                .color(Color.parseColor("#008CFF"))

                // alignment attrs
                .horizontalAlignment(Text.HorizontalAlignment.CENTER)
                .verticalAlignment(Text.VerticalAlignment.CENTER)

                // linemode attrs
                .lineBreakMode(Text.LineBreakMode.NONE)
                .clipMode(Text.ClipMode.CLIP_TO_BOUNDS)
                .maxLines(1)

                .build());
        setTag(textNode, "text");
        return textNode;
    }

    /**
     * Replaces the node's geometry with a flat highlight quad placed behind the text at z -0.05.
     * The highlight starts fully transparent, so it only shows once its opacity is raised.
     */
    public static void createSelectedBoxNode(Node textNode, float width, float height) {
        Material selectionColor = new Material.MaterialBuilder()
                .diffuseColor(Color.parseColor("#008CFF"))
                .lightingModel(Material.LightingModel.CONSTANT)
                .shadowMode(Material.ShadowMode.DISABLED)
                .build();

        Quad selectionBackground = new Quad(width, height);
        selectionBackground.setMaterials(Arrays.asList(selectionColor));

        textNode.setGeometry(selectionBackground);
        setTag(textNode, "selected");
        textNode.setPosition(new Vector(0, 0, -0.05));
        textNode.setOpacity(0f);
    }

    /**
     * Replaces the node's geometry with a white background and adds a slightly larger blue quad
     * behind it as a border. Width gets the offset on both sides but height gets it once: width 10
     * and height 4 give a 14 x 6 background and a 14.5 x 6.5 border.
     */
    public static void createBoxNode(Node textBox, float width, float height) {
        float boxOffset = 2f;

        Quad background = new Quad(width + (boxOffset * 2), height + boxOffset);
        Quad border = new Quad(width + (boxOffset * 2) + .5f, height + boxOffset + .5f);

        Material whiteColor = new Material.MaterialBuilder()
                .diffuseColor(Color.WHITE)
                .lightingModel(Material.LightingModel.CONSTANT)
                .shadowMode(Material.ShadowMode.DISABLED)
                .build();

        Material blueColor = new Material.MaterialBuilder()
                .diffuseColor(Color.parseColor("#008CFF"))
                .lightingModel(Material.LightingModel.CONSTANT)
                .shadowMode(Material.ShadowMode.DISABLED)
                .build();

        background.setMaterials(Arrays.asList(whiteColor));
        border.setMaterials(Arrays.asList(blueColor));

        Node borderContainerNode = new Node();
        // Set further back than the background, so the white quad draws in front and only a 0.25
        // rim of blue shows around it.
        borderContainerNode.setPosition(new Vector(0, 0, -0.1f));
        borderContainerNode.setGeometry(border);

        textBox.setGeometry(background);
        // Each call adds another border child, so calling this twice on one node leaves two
        // borders.
        textBox.addChildNode(borderContainerNode);
        setTag(textBox, "box");
    }

    /**
     * Creates a node scaled in proportion to its distance from the camera.
     */
    public static Node createPOVNode(LanvarioViroView lanvarioViroView, Vector origin) {
        // Scale grows linearly with distance from the camera, so children keep about the same
        // on-screen size. At 2 m the scale is 0.044 and at 0.5 m it is 0.011. The distance is read
        // once here, and the scale does not follow later camera moves.
        Node node = new Node();

        final float baseMeasurement = 0.022f;
        final float distance = lanvarioViroView.provideView().getLastCameraPositionRealtime().distance(origin);

        float distanceScale = baseMeasurement * distance;
        node.setScale(new Vector(distanceScale, distanceScale, distanceScale));

        return node;
    }

    /**
     * Returns at once with a node that has no geometry yet. Inflating the view and binding it to a
     * quad run later on the view's UI thread, so callers should not read geometry or bounds right
     * away.
     */
    public static Node createTextNodeFromLayoutFile(final String text, final LanvarioViroView viroView) {
        final Node textNode = new Node();
        ViroView view = viroView.provideView();
        final Context context = view.getContext();
        view.post(new Runnable() {
            @Override
            public void run() {
                View componentView = inflateAndroidView(context, text);
                Geometry geometry = bindViewToQuad(viroView, componentView);
                textNode.setGeometry(geometry);
            }
        });
        // The tag is set before the posted work runs, so isTextNode already recognises the node.
        setTag(textNode, "text");
        return textNode;
    }

    private static View inflateAndroidView(Context context, String text) {
        View componentView = LayoutInflater.from(context).inflate(R.layout.layout_text_view_holder,null);
        TextView textView = componentView.findViewById(R.id.custom_title);
        textView.setText(text);

        return componentView;
    }

    private static Geometry bindViewToQuad(LanvarioViroView lanvarioViroView, View componentView) {
        // The inflated view is drawn into a 150 x 50 texture, which becomes the quad's diffuse
        // texture.
        AndroidViewTexture mainTexture = new AndroidViewTexture(lanvarioViroView.provideView(), 150, 50, true);

        mainTexture.attachView(componentView);
        Material mainMaterial = new Material();
        mainMaterial.setDiffuseTexture(mainTexture);
        Quad mainQuad = new Quad(50, 30);

        mainQuad.setMaterials(Arrays.asList(mainMaterial));

        return mainQuad;
    }
}
