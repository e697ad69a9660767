/*
 * Single notification that a screen recording has stopped.
 */
package com.github.lanvario.job;

public interface ScreenRecordingCallback {
  void onRecordingStop();
}
