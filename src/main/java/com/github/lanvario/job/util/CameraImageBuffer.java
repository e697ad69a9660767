package com.github.lanvario.job.util;

import java.nio.ByteBuffer;

/**
 * An RGBA image read back from a camera texture, 4 bytes per pixel, rows from the top.
 */
public class CameraImageBuffer {
    public final int width;
    public final int height;
    public final ByteBuffer buffer;

    public CameraImageBuffer(int width, int height, ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }
}
