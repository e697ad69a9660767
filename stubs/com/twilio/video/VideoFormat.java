// Stand-in for Twilio Video 2.x's VideoFormat, what a capturer can produce. Twilio Video 2.x is a
// video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class VideoFormat {
    public final VideoDimensions dimensions;
    public final int framerate;
    public final VideoPixelFormat pixelFormat;

    public VideoFormat(VideoDimensions dimensions, int framerate, VideoPixelFormat pixelFormat) {
        this.dimensions = dimensions;
        this.framerate = framerate;
        this.pixelFormat = pixelFormat;
    }
}
