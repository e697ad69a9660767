/*
 * Holds the two endpoints of a measurement. The constructor sets them once, and the class computes
 * nothing from them.
 */
package com.github.lanvario.job.tool;

import com.viro.core.Vector;

/**
 * One finished measurement, between two world points.
 */
public class MeasureLine {
    private final Vector from;
    private final Vector to;

    public MeasureLine(Vector from, Vector to) {
        this.from = from;
        this.to = to;
    }

    public Vector getFrom() {
        return from;
    }

    public Vector getTo() {
        return to;
    }
}
