// Stand-in for ViroCore's ARScene, a scene over the camera: its view tells it when tracking starts
// and hands it each frame's feature points. ViroCore is a renderer and is not served.
package com.viro.core;

public class ARScene extends Scene {
    public enum TrackingState { UNAVAILABLE, LIMITED, NORMAL }

    public enum TrackingStateReason { NONE, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES }

    public interface Listener {
        void onTrackingInitialized();

        void onTrackingUpdated(TrackingState trackingState, TrackingStateReason trackingStateReason);

        void onAmbientLightUpdate(float intensity, Vector color);

        void onAnchorFound(ARAnchor anchor, ARNode node);

        void onAnchorUpdated(ARAnchor anchor, ARNode node);

        void onAnchorRemoved(ARAnchor anchor, ARNode node);
    }

    private Listener listener;
    private PointCloudUpdateListener pointCloudUpdateListener;
    private boolean displayPointCloud;
    private boolean trackingInitialized;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPointCloudUpdateListener(PointCloudUpdateListener listener) {
        pointCloudUpdateListener = listener;
    }

    public void displayPointCloud(boolean display) {
        displayPointCloud = display;
    }

    /** One tracked frame: the first one initializes tracking. */
    void onFrame(float[] points, float lightIntensity) {
        if (listener != null) {
            if (!trackingInitialized) {
                trackingInitialized = true;
                listener.onTrackingInitialized();
                listener.onTrackingUpdated(TrackingState.NORMAL, TrackingStateReason.NONE);
            }
            listener.onAmbientLightUpdate(lightIntensity, new Vector(1f, 1f, 1f));
        }
        if (pointCloudUpdateListener != null) {
            pointCloudUpdateListener.onUpdate(new ARPointCloud(points));
        }
    }
}
