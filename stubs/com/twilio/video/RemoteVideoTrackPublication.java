// Stand-in for Twilio Video 2.x's RemoteVideoTrackPublication: a track another participant
// published. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x
// have another API.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    final RemoteVideoTrack track;

    RemoteVideoTrackPublication(RemoteVideoTrack track) {
        this.track = track;
    }

    public VideoTrack getVideoTrack() {
        return track;
    }
}
