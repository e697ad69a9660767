// Stand-in for React Native's Promise: how a module answers a JS call.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, String message);

    void reject(String code, String message, @Nullable Throwable throwable);
}
