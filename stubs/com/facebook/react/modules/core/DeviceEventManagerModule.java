// Stand-in for React Native's DeviceEventManagerModule: only its JS module interface, through which
// native code emits app-wide events; the host supplies the object that receives them.
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
