// Stand-in for ViroCore's AmbientLight. ViroCore is a renderer and is not served.
package com.viro.core;

public class AmbientLight extends Light {
    public AmbientLight(long color, float intensity) {
    }
}
