// Stand-in for ARCore's TrackingState. ARCore is the device's AR service: the served 1.56.0 needs
// that service and its native library.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
