package com.github.lanvario.job;

import android.content.Context;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

/**
 * The device camera as a video capturer. The camera's first frame resolves the given result with
 * true, and a camera error rejects it with the camera's error code.
 */
public class CameraCapturerCompat {
  private final CameraCapturer cameraCapturer;

  public CameraCapturerCompat(Context context, CameraCapturer.CameraSource source,
                              final LanvarioResult<Boolean> startedResult) {
    cameraCapturer = new CameraCapturer(context, source, new CameraCapturer.Listener() {
      @Override
      public void onFirstFrameAvailable() {
        if (startedResult.isPending()) {
          startedResult.resolve(true);
        }
      }

      @Override
      public void onCameraSwitched() {
      }

      @Override
      public void onError(int errorCode) {
        if (startedResult.isPending()) {
          startedResult.reject(new LanvarioJobError(errorCode, "Camera capturer error " + errorCode));
        }
      }
    });
  }

  public VideoCapturer getVideoCapturer() {
    return cameraCapturer;
  }
}
