// Stand-in for Twilio Video 2.x's VideoCapturer, a source of frames for a LocalVideoTrack. Twilio
// Video 2.x is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import java.util.List;

public interface VideoCapturer {
    interface Listener {
        void onCapturerStarted(boolean success);

        void onFrameCaptured(VideoFrame videoFrame);
    }

    List<VideoFormat> getSupportedFormats();

    void startCapture(VideoFormat captureFormat, Listener capturerListener);

    void stopCapture();

    boolean isScreencast();
}
