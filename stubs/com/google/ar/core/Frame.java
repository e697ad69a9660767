// Stand-in for ARCore's Frame, the state of one session update. ARCore is the device's AR service:
// the served 1.56.0 needs that service and its native library.
package com.google.ar.core;

public class Frame {
    private final long timestamp;
    private final Camera camera;
    private final PointCloud pointCloud;
    private final LightEstimate lightEstimate;

    Frame(long timestamp, Camera camera, PointCloud pointCloud, LightEstimate lightEstimate) {
        this.timestamp = timestamp;
        this.camera = camera;
        this.pointCloud = pointCloud;
        this.lightEstimate = lightEstimate;
    }

    /** In nanoseconds. */
    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public PointCloud acquirePointCloud() {
        return pointCloud;
    }

    public LightEstimate getLightEstimate() {
        return lightEstimate;
    }
}
