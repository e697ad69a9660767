/*
 * Pairs a camera matrix with the frame it belongs to. The int frame number is wrapped in a
 * FrameNumber at construction, and the matrix array is kept by reference, so getMatrix exposes the
 * caller's array.
 */
package com.github.lanvario.job.model;

import com.github.lanvario.job.viro.FrameNumber;

import java.util.Arrays;

public class RemoteCameraTransform {

    private final FrameNumber frameNumber;
    private final float[] matrix;

    public RemoteCameraTransform(float[] matrix,
                                 int frameNumber) {
        this.frameNumber = new FrameNumber(frameNumber);
        this.matrix = matrix;
    }

    public FrameNumber getFrameNumber() {
        return frameNumber;
    }

    public float[] getMatrix() {
        return matrix;
    }

    @Override
    public String toString() {
        return "RemoteCameraTransform{" +
            "frameNumber=" + frameNumber +
            ", matrix=" + Arrays.toString(matrix) +
            '}';
    }
}
