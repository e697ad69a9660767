// Stand-in for Twilio Video 2.x's VideoTrack: hands each frame to its renderers. Twilio Video 2.x
// is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VideoTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public abstract boolean isEnabled();

    void render(I420Frame frame) {
        for (VideoRenderer renderer : renderers) {
            renderer.renderFrame(frame);
        }
    }
}
