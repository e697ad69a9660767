// Stand-in for React Native's WritableArray: a JS array a module builds for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);
}
