// Stand-in for Twilio Video 2.x's LocalAudioTrackStats. Twilio Video 2.x is a video service and the
// device camera, and the served 5.x / 7.x have another API. There is no microphone, so no audio
// goes through and the counters stay 0.
package com.twilio.video;

public class LocalAudioTrackStats extends BaseTrackStats {
    public final long bytesSent = 0;
    public final int packetsSent = 0;
    public final long roundTripTime = 0;
    public final int audioLevel = 0;
    public final int jitter = 0;

    LocalAudioTrackStats(String trackSid) {
        super("opus", trackSid);
    }
}
