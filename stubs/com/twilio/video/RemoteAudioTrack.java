// Stand-in for Twilio Video 2.x's RemoteAudioTrack. Twilio Video 2.x is a video service and the
// device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class RemoteAudioTrack {
    private final LocalAudioTrack source;

    RemoteAudioTrack(LocalAudioTrack source) {
        this.source = source;
    }

    public String getSid() {
        return source.getTrackSid();
    }

    public boolean isEnabled() {
        return source.isEnabled();
    }
}
