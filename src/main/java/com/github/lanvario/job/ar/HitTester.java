package com.github.lanvario.job.ar;

/**
 * Finds what lies under a screen point, in pixels.
 */
public interface HitTester {
    FeatureHitTestResult testPoint(float x, float y);
}
