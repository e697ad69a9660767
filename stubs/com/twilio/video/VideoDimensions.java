// Stand-in for Twilio Video 2.x's VideoDimensions, a frame size. Twilio Video 2.x is a video
// service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class VideoDimensions {
    public static final VideoDimensions VGA_VIDEO_DIMENSIONS = new VideoDimensions(640, 480);
    public static final VideoDimensions HD_720P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 720);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    boolean fitsBetween(VideoDimensions min, VideoDimensions max) {
        return width >= min.width && height >= min.height && width <= max.width && height <= max.height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
