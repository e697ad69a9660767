// Stand-in for Twilio Video 2.x's BaseTrackStats, what every track's stats share. Twilio Video 2.x
// is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public abstract class BaseTrackStats {
    public final String codec;
    public final int packetsLost;
    public final String ssrc;
    public final double timestamp;
    public final String trackSid;

    BaseTrackStats(String codec, String trackSid) {
        this.codec = codec;
        this.packetsLost = 0;
        this.ssrc = String.valueOf(Math.abs(trackSid.hashCode()));
        this.timestamp = System.currentTimeMillis();
        this.trackSid = trackSid;
    }
}
