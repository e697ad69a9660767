// Stand-in for WebRTC's EglBase14, the EGL 1.4 context. Twilio Video 2.x bundles WebRTC, and it is
// not served (see com.twilio.video).
package org.webrtc;

public class EglBase14 extends EglBase {
    public EglBase14(Context sharedContext) {
    }
}
