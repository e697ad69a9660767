// Stand-in for Twilio Video 2.x's RemoteVideoTrack: another participant's video as subscribed here,
// counting what it receives. Twilio Video 2.x is a video service and the device camera, and the
// served 5.x / 7.x have another API.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    private final String sid;
    final LocalVideoTrack source;
    int framesReceived;
    long bytesReceived;
    VideoDimensions lastDimensions = new VideoDimensions(0, 0);

    RemoteVideoTrack(LocalVideoTrack source) {
        this.source = source;
        this.sid = source.getTrackSid();
    }

    public String getSid() {
        return sid;
    }

    @Override
    public boolean isEnabled() {
        return source.isEnabled();
    }

    void receive(I420Frame frame) {
        framesReceived++;
        bytesReceived += frame.byteCount();
        lastDimensions = new VideoDimensions(frame.rotatedWidth(), frame.rotatedHeight());
        render(frame);
    }
}
