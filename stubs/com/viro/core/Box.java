// Stand-in for ViroCore's Box geometry. ViroCore is a renderer and is not served.
package com.viro.core;

public class Box extends Geometry {
    private final float width;
    private final float height;
    private final float length;

    public Box(float width, float height, float length) {
        this.width = width;
        this.height = height;
        this.length = length;
    }

    @Override
    BoundingBox getBoundingBox() {
        return centred(width, height, length);
    }
}
