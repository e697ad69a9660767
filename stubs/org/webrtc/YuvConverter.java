// Stand-in for WebRTC's YuvConverter, which reads an OES texture into an I420 buffer through GL.
// Twilio Video 2.x bundles WebRTC, and it is not served (see com.twilio.video). There is no GL
// texture to read on a JVM: convert leaves the buffer as it is.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvConverter {
    private boolean released;

    public void convert(ByteBuffer buffer, int width, int height, int stride, int srcTextureId,
                        float[] transformMatrix) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called on released object");
        }
    }

    public void release() {
        released = true;
    }
}
