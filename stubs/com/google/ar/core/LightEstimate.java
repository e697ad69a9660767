// Stand-in for ARCore's LightEstimate, how bright the camera image is. ARCore is the device's AR
// service: the served 1.56.0 needs that service and its native library.
package com.google.ar.core;

public class LightEstimate {
    private final float pixelIntensity;

    LightEstimate(float pixelIntensity) {
        this.pixelIntensity = pixelIntensity;
    }

    public float getPixelIntensity() {
        return pixelIntensity;
    }
}
