// Stand-in for Twilio Video 2.x's VideoFrame, a captured image in its capturer's pixel format.
// Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x have another
// API.
package com.twilio.video;

public class VideoFrame {
    public enum RotationAngle {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        private final int value;

        RotationAngle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final byte[] imageBuffer;
    public final VideoDimensions dimensions;
    public final RotationAngle orientation;
    public final long timestamp;

    public VideoFrame(byte[] imageBuffer, VideoDimensions dimensions, RotationAngle orientation, long timestamp) {
        this.imageBuffer = imageBuffer;
        this.dimensions = dimensions;
        this.orientation = orientation;
        this.timestamp = timestamp;
    }
}
