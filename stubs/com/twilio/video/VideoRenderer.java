// Stand-in for Twilio Video 2.x's VideoRenderer, what a video track hands its frames to. Twilio
// Video 2.x is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public interface VideoRenderer {
    interface Listener {
        void onFirstFrame();

        void onFrameDimensionsChanged(int width, int height, int rotation);
    }

    void renderFrame(I420Frame frame);
}
