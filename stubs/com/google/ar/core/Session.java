// Stand-in for ARCore's Session. The device here stands at the origin looking down -z and sways a
// little from side to side; in front of it a wall 1 m away shows a 7 x 7 grid of feature points, 10
// cm apart. The first update after resume is not tracked yet, the later ones are. update() fails
// while the session is paused, as on a device. ARCore is the device's AR service: the served 1.56.0
// needs that service and its native library.
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

public class Session {
    private static final float[] FEATURE_POINTS = wall();

    private boolean paused = true;
    private int updatesSinceResume;
    private long lastTimestamp;
    private int frameCount;
    private int cameraTextureName;
    private float aspectRatio = 9f / 16f;
    private Config config;

    public Session(Context context)
            throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException, UnavailableSdkTooOldException {
    }

    public boolean isSupported(Config config) {
        return true;
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        if (widthPx > 0 && heightPx > 0) {
            aspectRatio = (float) widthPx / heightPx;
        }
    }

    public void resume() {
        paused = false;
        updatesSinceResume = 0;
    }

    public void pause() {
        paused = true;
    }

    public Frame update() {
        if (paused) {
            throw new IllegalStateException("Session is paused");
        }
        long timestamp = Math.max(SystemClock.elapsedRealtimeNanos(), lastTimestamp + 1);
        lastTimestamp = timestamp;
        float sway = (float) (0.02 * Math.sin(frameCount++ / 30.0));
        Pose pose = new Pose(new float[]{sway, 0, 0}, new float[]{0, 0, 0, 1});
        TrackingState tracking = updatesSinceResume++ == 0 ? TrackingState.PAUSED : TrackingState.TRACKING;
        return new Frame(timestamp, new Camera(pose, tracking, aspectRatio), new PointCloud(FEATURE_POINTS),
                new LightEstimate(0.8f));
    }

    private static float[] wall() {
        float[] points = new float[7 * 7 * 4];
        int i = 0;
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                points[i++] = (column - 3) * 0.1f;
                points[i++] = (row - 3) * 0.1f;
                points[i++] = -1f;
                points[i++] = 0.9f;
            }
        }
        return points;
    }
}
