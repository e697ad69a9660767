package com.github.lanvario.job;

import android.graphics.Bitmap;

import com.github.lanvario.job.util.TwilioSnapShotExtractor;
import com.twilio.video.I420Frame;
import com.twilio.video.VideoRenderer;

/**
 * A renderer that turns the next frame after takeSnapshot() into a Bitmap for its Listener. Frames
 * rendered while no snapshot is asked for are passed over.
 */
public class SnapshotRenderer implements VideoRenderer {

  public interface Listener {
    void onSnapshotAvailable(Bitmap bitmap);
  }

  private final Listener listener;
  private volatile boolean snapshotRequested = false;

  public SnapshotRenderer(Listener listener) {
    this.listener = listener;
  }

  public void takeSnapshot() {
    snapshotRequested = true;
  }

  @Override
  public void renderFrame(I420Frame frame) {
    if (!snapshotRequested) {
      return;
    }
    // Cleared first, so a request is answered by exactly one frame.
    snapshotRequested = false;
    Bitmap bitmap = frame.yuvPlanes == null
        ? TwilioSnapShotExtractor.captureBitmapFromTexture(frame)
        : TwilioSnapShotExtractor.captureBitmapFromYuvFrame(frame);
    listener.onSnapshotAvailable(bitmap);
  }
}
