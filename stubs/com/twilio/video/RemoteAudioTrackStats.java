// Stand-in for Twilio Video 2.x's RemoteAudioTrackStats. Twilio Video 2.x is a video service and
// the device camera, and the served 5.x / 7.x have another API. No audio goes through, so the
// counters stay 0.
package com.twilio.video;

public class RemoteAudioTrackStats extends BaseTrackStats {
    public final long bytesReceived = 0;
    public final int packetsReceived = 0;
    public final int audioLevel = 0;
    public final int jitter = 0;

    RemoteAudioTrackStats(String trackSid) {
        super("opus", trackSid);
    }
}
