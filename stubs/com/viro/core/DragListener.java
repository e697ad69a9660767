// Stand-in for ViroCore's DragListener, told where a node is dragged. ViroCore is a renderer and is
// not served.
package com.viro.core;

public interface DragListener {
    void onDrag(int source, Node node, Vector worldLocation, Vector localLocation);
}
