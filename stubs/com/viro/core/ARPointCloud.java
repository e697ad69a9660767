// Stand-in for ViroCore's ARPointCloud, the feature points AR tracking found: x, y, z and
// confidence for each. ViroCore is a renderer and is not served.
package com.viro.core;

public class ARPointCloud {
    private final float[] points;

    ARPointCloud(float[] points) {
        this.points = points;
    }

    public float[] getPoints() {
        return points;
    }
}
