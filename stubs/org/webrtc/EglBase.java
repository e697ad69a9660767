// Stand-in for WebRTC's EglBase, an EGL context with its surface. Twilio Video 2.x bundles WebRTC,
// and it is not served (see com.twilio.video). There is no EGL on a JVM, so it only keeps its
// state.
package org.webrtc;

public abstract class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean hasSurface;
    private boolean current;
    private boolean released;

    public static EglBase create() {
        return new EglBase14(null);
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase14(sharedContext);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createPbufferSurface(int width, int height) {
        checkNotReleased();
        hasSurface = true;
    }

    public void makeCurrent() {
        if (!hasSurface) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        current = true;
    }

    public void releaseSurface() {
        hasSurface = false;
        current = false;
    }

    public void release() {
        releaseSurface();
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new RuntimeException("This object has been released");
        }
    }
}
