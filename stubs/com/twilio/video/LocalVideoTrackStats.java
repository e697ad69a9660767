// Stand-in for Twilio Video 2.x's LocalVideoTrackStats: what the track has sent, one frame to a
// packet. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x have
// another API.
package com.twilio.video;

public class LocalVideoTrackStats extends BaseTrackStats {
    public final long bytesSent;
    public final int packetsSent;
    public final long roundTripTime = 0;
    public final VideoDimensions captureDimensions;
    public final VideoDimensions dimensions;
    public final int capturedFrameRate;
    public final int frameRate;

    LocalVideoTrackStats(String codec, LocalVideoTrack track) {
        super(codec, track.getTrackSid());
        bytesSent = track.bytesSent;
        packetsSent = track.framesSent;
        captureDimensions = track.format == null ? new VideoDimensions(0, 0) : track.format.dimensions;
        dimensions = captureDimensions;
        capturedFrameRate = track.format == null ? 0 : track.format.framerate;
        frameRate = track.isEnabled() ? capturedFrameRate : 0;
    }
}
