package com.github.lanvario.job.offline;

import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;

/**
 * Commands shared by the plain and AR vision views. Each one answers with a LanvarioResult.
 */
public interface LanvarioVisionApi {
    LanvarioResult<Boolean> prepareLocalVideo();
    LanvarioResult<ImageData> capture();
    LanvarioResult<Boolean> toggleRecordingStatus(Boolean isRecording);
    LanvarioResult<Boolean> destroy();
    LanvarioResult<Boolean> clear();
}
