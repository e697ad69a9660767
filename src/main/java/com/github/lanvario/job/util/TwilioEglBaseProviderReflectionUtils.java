/*
 * Each method calls one provider method through reflection. instance takes the provider for an
 * owner, getRootEglBaseContext reads its context, and release returns it.
 */
package com.github.lanvario.job.util;

import com.github.lanvario.job.exception.LanvarioRuntimeException;

import org.webrtc.EglBase;

import java.lang.reflect.Method;

/**
 * Reaches Twilio Video's package-private EglBaseProvider, whose root EGL context a converter must
 * share to read the SDK's textures. Each owner that takes the provider releases it again.
 */
public class TwilioEglBaseProviderReflectionUtils {
    private static final String EGL_BASE_PROVIDER_CLASS = "com.twilio.video.EglBaseProvider";

    public static Object getEglBaseProvider(Object owner) {
        // Called on null, so instance is a static method.
        return invoke(null, "instance", new Class<?>[]{Object.class}, owner);
    }

    public static EglBase.Context getRootEglBaseContext(Object eglBaseProvider) {
        return (EglBase.Context) invoke(eglBaseProvider, "getRootEglBaseContext", new Class<?>[0]);
    }

    public static void relaseEglBaseProvider(Object eglBaseProvider, Object owner) {
        invoke(eglBaseProvider, "release", new Class<?>[]{Object.class}, owner);
    }

    private static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // The lookup runs again on every call. Any reflection failure, including one thrown
            // inside the target method, becomes a LanvarioRuntimeException naming the method.
            Method method = Class.forName(EGL_BASE_PROVIDER_CLASS).getDeclaredMethod(methodName, parameterTypes);
            // Needed because the class and its methods are package-private.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new LanvarioRuntimeException("Could not call " + EGL_BASE_PROVIDER_CLASS + "." + methodName, e);
        }
    }
}
