// Stand-in for React Native's RCTEventEmitter: the JS module that receives events aimed at one view
// by its tag; the host supplies it.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, @Nullable WritableMap event);
}
