// Stand-in for ARCore's UnavailableApkTooOldException. ARCore is the device's AR service: the
// served 1.56.0 needs that service and its native library.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
    public UnavailableApkTooOldException() {
        super();
    }
}
