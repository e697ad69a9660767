// Stand-in for ViroCore's ClickListener, told of clicks on a node. ViroCore is a renderer and is
// not served.
package com.viro.core;

public interface ClickListener {
    void onClick(int source, Node node, Vector location);

    void onClickState(int source, Node node, ClickState clickState, Vector location);
}
