// Stand-in for ViroCore's Sphere geometry. ViroCore is a renderer and is not served.
package com.viro.core;

public class Sphere extends Geometry {
    private final float radius;

    public Sphere(float radius) {
        this.radius = radius;
    }

    @Override
    BoundingBox getBoundingBox() {
        return centred(2 * radius, 2 * radius, 2 * radius);
    }
}
