// Stand-in for ARCore's UnavailableArcoreNotInstalledException. ARCore is the device's AR service:
// the served 1.56.0 needs that service and its native library.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
    public UnavailableArcoreNotInstalledException() {
        super();
    }
}
