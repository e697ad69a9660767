// Stand-in for ViroCore's PinchState. ViroCore is a renderer and is not served.
package com.viro.core;

public enum PinchState {
    PINCH_START, PINCH_MOVE, PINCH_END
}
