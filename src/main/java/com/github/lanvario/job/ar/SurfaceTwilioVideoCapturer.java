package com.github.lanvario.job.ar;

import com.github.lanvario.job.util.CameraImageBuffer;
import com.twilio.video.VideoCapturer;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoFrame;
import com.twilio.video.VideoPixelFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A video capturer fed by hand: each image buffer read back from the AR camera texture is
 * forwarded to the video track as an RGBA frame while capturing.
 */
public class SurfaceTwilioVideoCapturer implements VideoCapturer {
    private static final int IMAGE_WIDTH = 1280;
    private static final int IMAGE_HEIGHT = 720;

    private volatile Listener listener;

    @Override
    public List<VideoFormat> getSupportedFormats() {
        return Collections.singletonList(new VideoFormat(
                new VideoDimensions(IMAGE_WIDTH, IMAGE_HEIGHT), 30, VideoPixelFormat.RGBA_8888));
    }

    @Override
    public void startCapture(VideoFormat captureFormat, Listener capturerListener) {
        listener = capturerListener;
        capturerListener.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        listener = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Buffers that arrive before capture starts or after it stops are dropped. The buffer is read
     * from its start and left where it was. The timestamp is in nanoseconds.
     */
    public void handleImageBuffer(CameraImageBuffer image, long timestamp) {
        Listener current = listener;
        if (current == null || image == null) {
            return;
        }
        ByteBuffer pixels = image.buffer.duplicate();
        pixels.rewind();
        byte[] bytes = new byte[pixels.remaining()];
        pixels.get(bytes);
        current.onFrameCaptured(new VideoFrame(bytes, new VideoDimensions(image.width, image.height),
                VideoFrame.RotationAngle.ROTATION_90, timestamp));
    }
}
