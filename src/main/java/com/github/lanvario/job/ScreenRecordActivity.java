/*
 * Contract for an activity that records the screen to a named file with a stop callback and
 * returns the RecordSession when stopped.
 */
package com.github.lanvario.job;

public interface ScreenRecordActivity {

  public void startRecording(String filename, ScreenRecordingCallback callback);
  public RecordSession stopRecording();

}
