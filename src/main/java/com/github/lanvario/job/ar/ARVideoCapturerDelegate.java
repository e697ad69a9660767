package com.github.lanvario.job.ar;

import com.github.lanvario.job.util.CameraImageBuffer;

/**
 * Told of each AR frame as it goes out: the camera transform, the frame number embedded in the
 * image, and the image itself.
 */
public interface ARVideoCapturerDelegate {
    void sending(float[] transform, int frameNumber, CameraImageBuffer buffer);
}
