/*
 * Records the camera's video to a temporary MP4 file and takes JPEG snapshots from the same
 * camera. beginConsuming starts a MediaRecorder that borrows the unlocked camera. stopConsuming
 * stops that recorder, releases it and locks the camera back for the app. A non-null recorder
 * marks an active recording, so repeated begin or stop calls are ignored. Snapshots work with or
 * without a recording, but during one they run only if the camera reports video snapshot support.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.util.Log;

import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.exception.ProviderConsumerException;
import com.github.lanvario.job.model.ImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraToFileVideoConsumer implements VideoConsumer<Camera> {
    private static final String TAG = LanvarioVisionView.class.getSimpleName();

    private File videoFile;
    private MediaRecorder mediaRecorder;
    /**
     * Set when recording starts and cleared when it stops; capture uses it to decide whether it
     * must check snapshot support.
     */
    private boolean isRecording;
    private Camera camera;
    private final Context context;
    private final MediaActionSound sound = new MediaActionSound();

    public CameraToFileVideoConsumer(Context context) {
        this.context = context;
    }

    @Override
    public void consume(Camera payload) {
        this.camera = payload;
    }

    @Override
    public void beginConsuming() {
        // TODO or the recording is paused and we need to unpause it
        if (mediaRecorder == null) {
            // Runs only when no recorder exists, so a second begin call during a recording opens
            // no second recorder.
            startRecording();
        }
    }

    @Override
    public void stopConsuming() {
        // Needed because stopRecording calls stop on the recorder without checking for one.
        if (mediaRecorder != null) {
            stopRecording();
        }
    }

    @Override
    public void ensurePrepared() {
        if (camera == null) {
            throw new ProviderConsumerException(getClass(), "Camera object is null. Did you remember to register this consumer with the provider, and call 'consume(..)' from the provider.");
        }
    }

    public LanvarioResult<ImageData> capture() {
        if (camera != null) {
            // Snapshots during a recording are only taken if the camera supports video snapshots.
            if (isRecording && !isSnapShotSupported()) {
                Log.e(TAG, "Taking snapshots while recording video is not supported");
                // This case is signalled by null rather than a rejected result, the same as when
                // there is no camera.
                return null;
            }

            // Each capture's JPEG callback settles its own result.
            final LanvarioResult<ImageData> snapshotDeferred = new LanvarioResult<>();
            // takePicture takes a shutter, a raw and a JPEG callback. The shutter callback plays
            // the click, the raw one does nothing, and the JPEG one saves the file and settles the
            // result.
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    playCameraSound();
                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final Camera camera) {
                    // The name comes from the current time in milliseconds. openFileOutput writes
                    // the file into the app's private files directory.
                    final String filename = "frame_" + new Date().getTime() + ".jpg";
                    try {
                        FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                        try {
                            outputStream.write(data);
                        } finally {
                            outputStream.close();
                        }

                        ImageData imageData = ImageData.forNonARLanvarioShot(context.getFileStreamPath(filename).getAbsolutePath());
                        snapshotDeferred.resolve(imageData);

                        // When `takePicture` is called, the camera stops showing a preview image, so we have to
                        // call startPreview again or the user will see a still shot of a single frame as if
                        // video had stopped playing.
                        camera.startPreview();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not write jpeg to file", e);
                        snapshotDeferred.reject(new LanvarioJobError(600, "Could not write jpeg to file", e));
                    }
                }
            });
            // Returned before the picture callbacks fire, so callers must wait on the result
            // instead of reading it at once.
            return snapshotDeferred;

        } else {
            Log.e(TAG, "Tried to take a photo when there was no camera instance");
        }

        return null;
    }

    private void startRecording() {
        isRecording = true;

        // Unlock camera for use by media recorder
        camera.unlock();

        // Setup Media Recorder
        mediaRecorder = new MediaRecorder();
        // The recorder can take the camera only because it was unlocked just before;
        // releaseMediaRecorder locks it again.
        mediaRecorder.setCamera(camera);
        // Both sources must be set before setProfile, which applies the output format and encoder
        // settings that depend on them.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        // Marks the output as rotated 90 degrees for playback, matching the portrait preview that
        // the provider sets up.
        mediaRecorder.setOrientationHint(90);
        videoFile = getOutputMediaFile();
        mediaRecorder.setOutputFile(videoFile.toString());

        // Prepare to capture
        prepareForVideoRecording();
        // prepare has to succeed before start. Because prepareForVideoRecording throws on failure,
        // start is never reached with an unprepared recorder.
        mediaRecorder.start();
    }

    private void stopRecording() {
        isRecording = false;
        try {
            // stop throws a RuntimeException when no valid data was recorded. It is caught here so
            // the recorder still gets released.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to record. This is usually because recording was started/stopped too quickly.", e);

            // If recording fails, there's a chance that the file has still been created, so here we
            // delete any file we've recorded here if that's true.
            if ((videoFile != null) && videoFile.exists() && videoFile.delete()) {
                Log.d(TAG, "Deleted " + videoFile.getAbsolutePath());
            }
        } finally {
            // Runs in every case, so after stopRecording the recorder is null and the camera is
            // locked again.
            releaseMediaRecorder();
        }
    }

    private boolean prepareForVideoRecording() {
        try {
            // On either failure the recorder is released and the camera relocked before the
            // exception is rethrown, so the next beginConsuming finds no recorder and starts
            // again.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            String msg = "IllegalStateException when preparing MediaRecorder " + e.getMessage();
            Log.e(TAG, msg);
            releaseMediaRecorder();
            throw new ProviderConsumerException(getClass(), msg, e);
        } catch (IOException e) {
            String msg = "IOException when preparing MediaRecorder " + e.getMessage();
            Log.e(TAG, msg);
            releaseMediaRecorder();
            throw new ProviderConsumerException(getClass(), msg, e);
        }

        return true;
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Takes the camera back from the recorder, since it was unlocked when recording
            // started.
            camera.lock();
        }
    }

    @Override
    public void destroy() {
        // stopConsuming already releases the recorder, so the release call after it does nothing.
        stopConsuming();
        releaseMediaRecorder();
        sound.release();
    }

    private File getOutputMediaFile() {
        String timestamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // With no directory given, createTempFile uses the system temporary directory and adds
            // random characters after the prefix, which keeps names distinct.
            return File.createTempFile("VID_" + timestamp, ".mp4");
        } catch (IOException e) {
            String msg = "Error creating temporary file for video recording " + e.getMessage();
            Log.e(TAG, msg);
            releaseMediaRecorder();
            throw new ProviderConsumerException(getClass(), msg, e);
        }
    }

    public String getVideoFilePath() {
        // Points to the most recent recording; the path stays set after recording stops.
        return videoFile.getPath();
    }

    private void playCameraSound() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    private boolean isSnapShotSupported() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            return parameters.isVideoSnapshotSupported();
        } else {
            return false;
        }
    }


}
