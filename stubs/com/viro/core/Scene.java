// Stand-in for ViroCore's Scene, the node graph a view renders. ViroCore is a renderer and is not
// served.
package com.viro.core;

public class Scene {
    private final Node rootNode = new Node();
    private boolean disposed;

    public Node getRootNode() {
        return rootNode;
    }

    public void dispose() {
        disposed = true;
    }
}
