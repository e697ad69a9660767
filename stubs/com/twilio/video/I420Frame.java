// Stand-in for Twilio Video 2.x's I420Frame, the frame renderers get: planar Y, U and V, or a GL
// texture. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x have
// another API. Frames here always carry planes.
package com.twilio.video;

import java.nio.ByteBuffer;

public class I420Frame {
    public final int width;
    public final int height;
    public final int[] yuvStrides;
    public ByteBuffer[] yuvPlanes;
    public final boolean yuvFrame;
    public float[] samplingMatrix;
    public int textureId;
    public int rotationDegree;

    public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
        this.width = width;
        this.height = height;
        this.rotationDegree = rotationDegree;
        this.yuvStrides = yuvStrides;
        this.yuvPlanes = yuvPlanes;
        this.yuvFrame = true;
    }

    public int rotatedWidth() {
        return rotationDegree % 180 == 0 ? width : height;
    }

    public int rotatedHeight() {
        return rotationDegree % 180 == 0 ? height : width;
    }

    int byteCount() {
        return yuvPlanes[0].capacity() + yuvPlanes[1].capacity() + yuvPlanes[2].capacity();
    }

    /**
     * Converts a captured frame to I420: NV21 is split into its planes, RGBA_8888 is converted with
     * the BT.601 coefficients, taking chroma from the top-left pixel of each 2x2 block.
     */
    static I420Frame from(VideoFrame frame, VideoPixelFormat format) {
        int width = frame.dimensions.width;
        int height = frame.dimensions.height;
        int chromaWidth = width / 2;
        int chromaSize = chromaWidth * (height / 2);
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaSize];
        byte[] v = new byte[chromaSize];
        byte[] in = frame.imageBuffer;
        if (format == VideoPixelFormat.NV21) {
            System.arraycopy(in, 0, y, 0, y.length);
            for (int i = 0; i < chromaSize; i++) {
                v[i] = in[y.length + 2 * i];
                u[i] = in[y.length + 2 * i + 1];
            }
        } else {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = 4 * (row * width + col);
                    int r = in[p] & 0xff;
                    int g = in[p + 1] & 0xff;
                    int b = in[p + 2] & 0xff;
                    y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if (row % 2 == 0 && col % 2 == 0 && col / 2 < chromaWidth && row / 2 < height / 2) {
                        int c = (row / 2) * chromaWidth + col / 2;
                        u[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        v[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }
        return new I420Frame(width, height, frame.orientation.getValue(), new int[]{width, chromaWidth, chromaWidth},
                new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)});
    }
}
