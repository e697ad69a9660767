// Stand-in for Twilio Video 2.x's Participant. Twilio Video 2.x is a video service and the device
// camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import java.util.List;

public interface Participant {
    String getIdentity();

    List<RemoteVideoTrackPublication> getVideoTracks();
}
