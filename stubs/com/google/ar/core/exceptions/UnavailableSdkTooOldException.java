// Stand-in for ARCore's UnavailableSdkTooOldException. ARCore is the device's AR service: the
// served 1.56.0 needs that service and its native library.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
    public UnavailableSdkTooOldException() {
        super();
    }
}
