// Stand-in for Twilio Video 2.x's EglBaseProvider, the SDK's package-private holder of the root EGL
// context shared by its owners; the project reads it by reflection. There is no EGL on a JVM, so
// the context only keeps its state. Twilio Video 2.x is a video service and the device camera, and
// the served 5.x / 7.x have another API.
package com.twilio.video;

import org.webrtc.EglBase;

import java.util.HashSet;
import java.util.Set;

class EglBaseProvider {
    private static EglBaseProvider instance;

    private final EglBase rootEglBase = EglBase.create();
    private final Set<Object> owners = new HashSet<>();

    static synchronized EglBaseProvider instance(Object owner) {
        if (instance == null) {
            instance = new EglBaseProvider();
        }
        instance.owners.add(owner);
        return instance;
    }

    EglBase.Context getRootEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    void release(Object owner) {
        synchronized (EglBaseProvider.class) {
            owners.remove(owner);
            if (owners.isEmpty() && instance == this) {
                rootEglBase.release();
                instance = null;
            }
        }
    }
}
