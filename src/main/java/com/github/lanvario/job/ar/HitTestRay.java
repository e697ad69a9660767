package com.github.lanvario.job.ar;

import com.viro.core.Vector;

/**
 * A ray from the camera through a screen point: its origin and unit direction in world space.
 */
public class HitTestRay {
    private final Vector origin;
    private final Vector direction;

    public HitTestRay(Vector origin, Vector direction) {
        this.origin = origin;
        this.direction = direction;
    }

    public Vector getOrigin() {
        return origin;
    }

    public Vector getDirection() {
        return direction;
    }
}
