// Stand-in for Twilio Video 2.x's RemoteDataTrackPublication: a track another participant
// published. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x
// have another API.
package com.twilio.video;

public class RemoteDataTrackPublication {
    final RemoteDataTrack track;

    RemoteDataTrackPublication(RemoteDataTrack track) {
        this.track = track;
    }
}
