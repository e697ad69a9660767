/*
 * Records the screen to an MPEG-4 file through MediaProjection and MediaRecorder and keeps a
 * RecordSession with start, end and pauses. Callers first pass the target file to
 * createScreenCaptureIntent and launch the returned intent. start then takes the permission
 * result, configures and prepares the recorder, mirrors the screen into the recorder's surface
 * through a virtual display, and starts recording. stop ends the projection, whose callback stops
 * and resets the recorder, and returns the session with its file and end time. The API 24
 * requirement matches MediaRecorder pause and resume.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.N)
public class ScreenRecorder {
  private String mFilename;

  private MediaProjectionManager mProjectionManager;
  private VirtualDisplay mVirtualDisplay;
  private MediaRecorder mMediaRecorder;
  private MediaProjectionCallback mMediaProjectionCallback;

  private final String TAG = getClass().getSimpleName();

  private int mScreenDensity;
  private MediaProjection mMediaProjection;
  private int mDisplayWidth, mDisplayHeight;
  private boolean mIsRecording;
  private RecordSession mSession;

  public ScreenRecorder(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    mWindowManager.getDefaultDisplay().getMetrics(metrics);
    mScreenDensity = metrics.densityDpi;
    // Densities above 120 dpi halve the recorded size: a 1080x1920 screen at 420 dpi records at
    // 540x960, while at 120 dpi or below full size is kept.
    float scalingFactor = 1;
    if (mScreenDensity > 120) {
      scalingFactor = 2;
    }
    mDisplayWidth = Math.round(metrics.widthPixels / scalingFactor);
    mDisplayHeight = Math.round(metrics.heightPixels / scalingFactor);

    // One MediaRecorder serves every recording and is reset after each stop so that it can be
    // configured again.
    mMediaRecorder = new MediaRecorder();
    mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    mMediaProjectionCallback = new MediaProjectionCallback();
    mIsRecording = false;
  }

  public RecordSession stop() {
    if (!mIsRecording) {
      // When not recording, reset returns the recorder to its idle state and the caller gets an
      // empty, incomplete session.
      mMediaRecorder.reset();
      return new RecordSession();
    }
    // Stopping the projection triggers MediaProjectionCallback.onStop, which stops and resets the
    // recorder and releases the display. A capture the system already ended has no projection left.
    if (mMediaProjection != null) {
      mMediaProjection.stop();
    }
    mMediaProjection = null;
    mSession.setOutputFile(mFilename);
    mSession.stop();
    // With the flag cleared, a repeated stop takes the idle branch above.
    mIsRecording = false;
    Log.d(TAG, "recording stopped");
    return mSession;
  }

  public void pause() {
    // Acts only during a recording whose projection is still live; onStop clears the projection
    // when the system ends the capture.
    if (!mIsRecording || mMediaProjection == null) return;
    mMediaRecorder.pause();
    mSession.pause();
  }

  public void resume() {
    // Same guard as pause, so resume does nothing once the capture has ended.
    if (!mIsRecording || mMediaProjection == null) return;
    mMediaRecorder.resume();
    mSession.resume();
  }

  /**
   * Order matters: the recorder must be configured and prepared before its surface is handed to
   * the virtual display, and the display must exist before start so frames reach the encoder.
   */
  public void start(int resultCode, Intent data) throws IOException, IllegalStateException {
    initRecorder();
    mMediaRecorder.prepare();

    // resultCode and data are the activity result of the intent from createScreenCaptureIntent.
    mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
    // A null handler makes the callback run on the calling thread's looper.
    mMediaProjection.registerCallback(mMediaProjectionCallback, null);
    mVirtualDisplay = createVirtualDisplay();
    mMediaRecorder.start();
    mSession.start();
    mIsRecording = true;
    Log.d(TAG, "recording started");
  }

  /**
   * Stores the output path that the next start uses, so this call must come before start because
   * initRecorder reads mFilename.
   */
  public Intent createScreenCaptureIntent(String filename) {
    mFilename = filename;
    return mProjectionManager.createScreenCaptureIntent();
  }

  /**
   * Runs after stop() ends the projection and also when the system ends it, so the recorder and
   * display are cleaned up in one place.
   */
  private class MediaProjectionCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
      mMediaRecorder.stop();
      mMediaRecorder.reset();
      // Clearing the projection lets pause and resume detect a capture that has already ended.
      mMediaProjection = null;
      releaseDisplay();
    }
  }

  private void releaseDisplay() {
    if (mVirtualDisplay == null) {
      return;
    }
    mVirtualDisplay.release();
  }

  private VirtualDisplay createVirtualDisplay() {
    // Mirrors the screen at the scaled size and real density into the recorder's input surface,
    // with no display callbacks or handler.
    return mMediaProjection.createVirtualDisplay(TAG,
            mDisplayWidth, mDisplayHeight, mScreenDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mMediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
  }

  /**
   * Makes a fresh session for each recording, then throws IOException when the storage holding
   * mFilename is not mounted, before any recorder setup.
   */
  private void initRecorder() throws IOException {
    mSession = new RecordSession();
    String state = Environment.getExternalStorageState(new File(mFilename));
    if (!state.equals(Environment.MEDIA_MOUNTED)) {
      throw new IOException("Unable to write to storage: " + state);
    }
    Log.d(TAG, "initRecorder with filename " + mFilename);
    // MediaRecorder needs this order: source, then output format, then encoder and its parameters.
    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    // The Main profile at level 5 is requested only on API 26 and above, where this setter exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mMediaRecorder.setVideoEncodingProfileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel5);
    }
    // Records at 1.5 Mbit/s and 30 fps; the video size equals the virtual display's, so frames are
    // not scaled again.
    mMediaRecorder.setVideoEncodingBitRate(1500000);
    mMediaRecorder.setVideoFrameRate(30);
    mMediaRecorder.setVideoSize(mDisplayWidth, mDisplayHeight);
    mMediaRecorder.setOutputFile(mFilename);
  }
}
