// Stand-in for ViroCore's AnimationTimingFunction. ViroCore is a renderer and is not served.
package com.viro.core;

public enum AnimationTimingFunction {
    Linear, EaseIn, EaseOut, EaseInEaseOut, Bounce, PowerDecel
}
