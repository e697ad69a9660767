// Stand-in for ARCore's Config, how a session runs. ARCore is the device's AR service: the served
// 1.56.0 needs that service and its native library.
package com.google.ar.core;

public class Config {
    public enum FocusMode { FIXED, AUTO }

    private FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) {
    }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }
}
