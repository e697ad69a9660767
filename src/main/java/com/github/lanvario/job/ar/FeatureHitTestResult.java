package com.github.lanvario.job.ar;

import com.viro.core.Vector;

/**
 * A hit of a ray near a feature point: the point on the ray closest to the feature point, how far
 * along the ray that is, the feature point itself and its distance from the ray. MISS is the result
 * when nothing was hit; callers that place things without checking isMiss get the world origin.
 */
public class FeatureHitTestResult {
    public static final FeatureHitTestResult MISS = new FeatureHitTestResult(new Vector(), 0, null, Float.MAX_VALUE);

    private final Vector position;
    private final float distanceToRayOrigin;
    private final Vector featurePoint;
    private final float featureDistanceFromRay;

    public FeatureHitTestResult(Vector position, float distanceToRayOrigin, Vector featurePoint,
                                float featureDistanceFromRay) {
        this.position = position;
        this.distanceToRayOrigin = distanceToRayOrigin;
        this.featurePoint = featurePoint;
        this.featureDistanceFromRay = featureDistanceFromRay;
    }

    public boolean isMiss() {
        return this == MISS;
    }

    public Vector getPosition() {
        return position;
    }

    public float getDistanceToRayOrigin() {
        return distanceToRayOrigin;
    }

    @Override
    public String toString() {
        return isMiss() ? "MISS" : "Hit{position=" + position + ", distance=" + distanceToRayOrigin
                + ", featurePoint=" + featurePoint + ", fromRay=" + featureDistanceFromRay + "}";
    }
}
