// Stand-in for WebRTC's WebRtcAudioManager, which picks the audio layer. Twilio Video 2.x bundles
// WebRTC, and it is not served (see com.twilio.video).
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
