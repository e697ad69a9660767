/*
 * Connects one camera provider to a display consumer and a file consumer, and maps the experience
 * commands onto them. prepareLocalVideo starts the preview, toggleRecordingStatus starts or stops
 * recording to a file, and capture takes a snapshot. Both consumers are registered in the
 * constructor, so beginProviding hands the camera to both.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.view.View;

import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;

public class LanvarioVisionExperience extends LanvarioExperience {
    private CameraVideoProvider cameraVideoProvider;
    private CameraToDisplayVideoConsumer cameraToDisplayVideoConsumer;
    private CameraToFileVideoConsumer cameraToFileVideoConsumer;

    public LanvarioVisionExperience(Context c) {
        cameraVideoProvider = new CameraVideoProvider(c);
        cameraToDisplayVideoConsumer = new CameraToDisplayVideoConsumer(c);
        cameraToFileVideoConsumer = new CameraToFileVideoConsumer(c);
        cameraVideoProvider.registerConsumer(cameraToDisplayVideoConsumer);
        cameraVideoProvider.registerConsumer(cameraToFileVideoConsumer);
    }

    @Override
    public void prepareLocalVideo() {
        // The provider is checked first because the display consumer's check passes only after
        // beginProviding has handed over the camera.
        cameraVideoProvider.ensurePrepared();
        cameraVideoProvider.beginProviding();
        cameraToDisplayVideoConsumer.ensurePrepared();
        cameraToDisplayVideoConsumer.beginConsuming();
    }

    @Override
    public void toggleRecordingStatus(Boolean isRecording) {
        if (isRecording) {
            cameraToFileVideoConsumer.beginConsuming();
        } else {
            cameraToFileVideoConsumer.stopConsuming();
        }
    }

    @Override
    public View getView() {
        return cameraToDisplayVideoConsumer.provideView();
    }

    @Override
    public void destroy() {
        // The consumers are destroyed first and the provider last, because the provider releases
        // the camera that the consumers still use while stopping.
        cameraToDisplayVideoConsumer.destroy();
        cameraToFileVideoConsumer.destroy();
        cameraVideoProvider.destroy();
    }

    @Override
    public LanvarioResult<ImageData> capture() {
        return cameraToFileVideoConsumer.capture();
    }

    public String getRecordingUri() {
        return cameraToFileVideoConsumer.getVideoFilePath();
    }

}
