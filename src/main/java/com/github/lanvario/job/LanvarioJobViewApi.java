/*
 * Contract for a job view's lifecycle and media work: preparing local video and audio, joining a
 * video room with a codec list, joining Sync, confirming connections, toggling recording, applying
 * scene change sets, capturing a frame and tearing down. Callers read each outcome from the
 * returned deferred result, which a view resolves with a value or rejects with a LanvarioJobError.
 */
package com.github.lanvario.job;

import com.github.lanvario.job.model.ImageData;
import com.twilio.video.VideoCodec;

import java.util.List;
import java.util.Map;

/**
 * Job view operations. Each reports its outcome through a LanvarioResult rather than a return value.
 */
public interface LanvarioJobViewApi {
  LanvarioResult<Boolean> prepareLocalVideo();

  LanvarioResult<Boolean> prepareLocalAudio();

  LanvarioResult<Boolean> toggleRecordingStatus(Boolean recordingEnabled);

  LanvarioResult<Boolean> connectToRoom(String roomName, String accessToken, List<VideoCodec> videoCodecs);

  LanvarioResult<Boolean> confirmAudioConnection();

  LanvarioResult<Boolean> confirmVideoConnection();

  LanvarioResult<Boolean> destroy();

  LanvarioResult<Boolean> manipulateScene(Map<String, Object> changeSet);

  LanvarioResult<ImageData> capture();

  LanvarioResult<Boolean> playCameraSound();

  LanvarioResult<Boolean> connectToSync(String syncName, String token);
}
