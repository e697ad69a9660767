/*
 * Builds a quad textured with a looping animated texture, attaches it as a child of the given text
 * node and starts playback, all from the constructor. destroy detaches and disposes only the quad
 * and leaves the texture and text node alone.
 */
package com.github.lanvario.job.tool;

import com.viro.core.AnimatedTexture;
import com.viro.core.Material;
import com.viro.core.Node;
import com.viro.core.Quad;
import com.viro.core.Vector;

import java.util.Arrays;

/**
 * Plays a looping animated texture on a quad attached to a text node.
 */
public class ViroGifHandler  {

    public static final String TAG = ViroGifHandler.class.getSimpleName();
    private Node gifNode;
    private AnimatedTexture animTexture;
    private Node textNode;

    public ViroGifHandler(Vector size, Node textNode, AnimatedTexture animTexture) {
        this.animTexture = animTexture;
        this.textNode = textNode;
        drawGif(size);
    }

    private void drawGif(Vector size) {
        animTexture.setLoop(true);
        Material material = new Material();
        material.setDiffuseTexture(animTexture);
        // The quad size is the given vector scaled per axis, e.g. size (0.5, 0.2) gives a 100 by
        // 60 quad; z is ignored.
        Quad gifGeo = new Quad(size.x*200, size.y*300);
        gifGeo.setMaterials(Arrays.asList(material));
        gifNode = new Node();
        gifNode.setGeometry(gifGeo);
        gifNode.setOpacity(1f);
        textNode.addChildNode(gifNode);
        animTexture.play();
    }

    public void destroy() {
        gifNode.removeFromParentNode();
        gifNode.dispose();
    }

}
