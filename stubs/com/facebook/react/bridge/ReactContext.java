// Stand-in for React Native's ReactContext. The host supplies what the bridge would: the current
// activity (onHostResume), the native modules and the JS modules that receive events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ReactContext extends ContextWrapper {
    private Activity currentActivity;
    private final Map<Class<?>, Object> nativeModules = new HashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void onHostResume(@Nullable Activity activity) {
        currentActivity = activity;
    }

    public @Nullable Activity getCurrentActivity() {
        return currentActivity;
    }

    public void registerNativeModule(NativeModule module) {
        nativeModules.put(module.getClass(), module);
    }

    public <T> void registerJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }

    public <T> T getJSModule(Class<T> moduleInterface) {
        T module = moduleInterface.cast(jsModules.get(moduleInterface));
        // An unregistered interface throws here, whereas React Native hands back a proxy for any
        // JS module interface once its bridge is running.
        if (module == null) {
            throw new IllegalStateException("No JS module " + moduleInterface.getSimpleName());
        }
        return module;
    }
}
