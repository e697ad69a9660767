// Stand-in for ViroCore's ClickState. ViroCore is a renderer and is not served.
package com.viro.core;

public enum ClickState {
    CLICK_DOWN, CLICK_UP, CLICKED
}
