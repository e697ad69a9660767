/*
 * Keeps one YuvConverter per thread, created lazily along with an EGL context built on the
 * provider's root context and a 640x480 pbuffer surface made current, so the converter's GL work
 * has a current context on that thread. destroy() tears these down for the calling thread, and
 * finalize does the same.
 */
package com.github.lanvario.job.util;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.YuvConverter;

public class YuvConverterManager {

    private YuvConverter yuvConverter;
    private Object eglBaseProvider;
    private EglBase myEgl;

    /**
     * Each thread gets its own manager because makeCurrent binds the EGL context only to the
     * thread that calls it.
     */
    private static ThreadLocal<YuvConverterManager> yuvContainer = new ThreadLocal<YuvConverterManager>() {
        @Override
        public YuvConverterManager initialValue() {
            return new YuvConverterManager();
        }
    };

    static YuvConverter get() {
        return yuvContainer.get().getConverter();
    }

    /**
     * On a thread that never called get, this creates an empty manager and releases nothing.
     */
    public static void destroy() {
        yuvContainer.get().disposeConverter();
    }

    private void setupOpenGLESIfNeeded() {
        if (this.yuvConverter == null) {
            eglBaseProvider = TwilioEglBaseProviderReflectionUtils.getEglBaseProvider(this);
            myEgl = EglBase14.create(TwilioEglBaseProviderReflectionUtils.getRootEglBaseContext(eglBaseProvider));
            myEgl.createPbufferSurface(640, 480);
            myEgl.makeCurrent();

            this.yuvConverter = new YuvConverter();
        }
    }

    private void cleanUpOpenGLESIfNeeded() {
        // The converter is released before the surface and EGL context it uses, and the provider
        // obtained with this manager as owner is handed back last.
        if (this.yuvConverter != null) {
            this.yuvConverter.release();
            myEgl.releaseSurface();
            myEgl.release();
            TwilioEglBaseProviderReflectionUtils.relaseEglBaseProvider(eglBaseProvider, this);
            this.yuvConverter = null;
        }
    }

    private YuvConverter getConverter() {
        this.setupOpenGLESIfNeeded();
        return yuvConverter;
    }

    private void disposeConverter() {
        this.cleanUpOpenGLESIfNeeded();
    }

    @Override
    protected void finalize() throws Throwable {
        disposeConverter();
    }
}
