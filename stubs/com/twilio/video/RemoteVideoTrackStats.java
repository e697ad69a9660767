// Stand-in for Twilio Video 2.x's RemoteVideoTrackStats: what the track has received, one frame to
// a packet. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x
// have another API.
package com.twilio.video;

public class RemoteVideoTrackStats extends BaseTrackStats {
    public final long bytesReceived;
    public final int packetsReceived;
    public final VideoDimensions dimensions;
    public final int frameRate;

    RemoteVideoTrackStats(String codec, RemoteVideoTrack track) {
        super(codec, track.getSid());
        bytesReceived = track.bytesReceived;
        packetsReceived = track.framesReceived;
        dimensions = track.lastDimensions;
        frameRate = track.isEnabled() && track.source.format != null ? track.source.format.framerate : 0;
    }
}
