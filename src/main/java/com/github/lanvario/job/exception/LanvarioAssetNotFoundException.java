/*
 * Unchecked asset-lookup failure; both constructors pass straight to the public
 * LanvarioRuntimeException constructors, so the message gets no header.
 */
package com.github.lanvario.job.exception;

/**
 * Unchecked, so catching LanvarioRuntimeException also catches this.
 */
public class LanvarioAssetNotFoundException extends LanvarioRuntimeException {

    public LanvarioAssetNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public LanvarioAssetNotFoundException(String message) {
        super(message);

    }
}
