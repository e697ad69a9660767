// Stand-in for Twilio Video 2.x's VideoView, the view a track renders into. Its listener hears of
// the first frame and of each change of frame size on the main looper. Twilio Video 2.x is a video
// service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View implements VideoRenderer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoRenderer.Listener listener;
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;
    private boolean mirror;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(VideoRenderer.Listener listener) {
        this.listener = listener;
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void renderFrame(I420Frame frame) {
        final boolean first = !firstFrameRendered;
        final boolean resized = frame.rotatedWidth() != frameWidth || frame.rotatedHeight() != frameHeight
                || frame.rotationDegree != frameRotation;
        firstFrameRendered = true;
        frameWidth = frame.rotatedWidth();
        frameHeight = frame.rotatedHeight();
        frameRotation = frame.rotationDegree;
        final int width = frameWidth;
        final int height = frameHeight;
        final int rotation = frameRotation;
        if (first || resized) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    if (resized) {
                        listener.onFrameDimensionsChanged(width, height, rotation);
                    }
                    if (first) {
                        listener.onFirstFrame();
                    }
                }
            });
        }
    }
}
