// Stand-in for ViroCore's Quad geometry, a rectangle facing +z. ViroCore is a renderer and is not
// served.
package com.viro.core;

public class Quad extends Geometry {
    private float width;
    private float height;

    public Quad(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    BoundingBox getBoundingBox() {
        return centred(width, height, 0);
    }
}
