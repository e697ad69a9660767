// Stand-in for ARCore's Camera, where the device is in a frame, with its view and projection
// matrices as real math. ARCore is the device's AR service: the served 1.56.0 needs that service
// and its native library.
package com.google.ar.core;

public class Camera {
    private static final float VERTICAL_FIELD_OF_VIEW_DEGREES = 60;

    private final Pose pose;
    private final TrackingState trackingState;
    private final float aspectRatio;

    Camera(Pose pose, TrackingState trackingState, float aspectRatio) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.aspectRatio = aspectRatio;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void getViewMatrix(float[] dest, int offset) {
        pose.inverse().toMatrix(dest, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float f = (float) (1 / Math.tan(Math.toRadians(VERTICAL_FIELD_OF_VIEW_DEGREES / 2)));
        float[] m = new float[16];
        m[0] = f / aspectRatio;
        m[5] = f;
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
