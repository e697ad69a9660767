/*
 * Base unchecked exception for these packages. The package-private constructors build "header:
 * message" for subclasses in this package, while the public constructors keep the message
 * unchanged, with or without a cause.
 */
package com.github.lanvario.job.exception;

import android.support.annotation.NonNull;

public class LanvarioRuntimeException extends RuntimeException {

    LanvarioRuntimeException(@NonNull final String header, final String message, final Throwable throwable) {
        super(header + ": " + message, throwable);
    }

    LanvarioRuntimeException(@NonNull final String header, final String message) {
        this(header, message, null);
    }

    public LanvarioRuntimeException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public LanvarioRuntimeException(final String message) {
        super(message);
    }
}
