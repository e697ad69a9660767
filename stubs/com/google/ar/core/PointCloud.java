// Stand-in for ARCore's PointCloud, the feature points of one frame: x, y, z and confidence for
// each, in world space. ARCore is the device's AR service: the served 1.56.0 needs that service and
// its native library.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private final float[] points;

    PointCloud(float[] points) {
        this.points = points;
    }

    public FloatBuffer getPoints() {
        return FloatBuffer.wrap(points.clone());
    }

    public void release() {
    }
}
