// Stand-in for Twilio Video 2.x's LocalVideoTrack: starts its capturer in a format the constraints
// accept, converts each captured frame to I420 and hands it to its own renderers and, while
// enabled, to every subscriber in the room. Twilio Video 2.x is a video service and the device
// camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVideoTrack extends VideoTrack {
    private final String trackSid = Room.newSid("MT");
    private final VideoCapturer capturer;
    final VideoFormat format;
    final List<RemoteVideoTrack> subscribers = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    Room room;
    int framesSent;
    long bytesSent;

    private LocalVideoTrack(boolean enabled, VideoCapturer capturer, VideoFormat format) {
        this.enabled = enabled;
        this.capturer = capturer;
        this.format = format;
    }

    /** The largest supported format within the constraints; null, as in the SDK, if none fits. */
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer capturer,
                                         VideoConstraints constraints) {
        VideoFormat chosen = null;
        for (VideoFormat format : capturer.getSupportedFormats()) {
            if (constraints.accepts(format) && (chosen == null
                    || format.dimensions.width * format.dimensions.height
                    > chosen.dimensions.width * chosen.dimensions.height)) {
                chosen = format;
            }
        }
        if (chosen == null) {
            return null;
        }
        final LocalVideoTrack track = new LocalVideoTrack(enabled, capturer, chosen);
        capturer.startCapture(chosen, new VideoCapturer.Listener() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                track.send(I420Frame.from(videoFrame, track.format.pixelFormat));
            }
        });
        return track;
    }

    private void send(I420Frame frame) {
        render(frame);
        if (enabled) {
            for (RemoteVideoTrack subscriber : subscribers) {
                subscriber.receive(frame);
            }
            framesSent++;
            bytesSent += frame.byteCount();
        }
    }

    public String getTrackSid() {
        return trackSid;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean enable(boolean enabled) {
        this.enabled = enabled;
        if (room != null) {
            room.trackEnabledChanged(this);
        }
        return true;
    }

    public void release() {
        capturer.stopCapture();
        if (room != null) {
            room.unpublish(this);
        }
    }
}
