/*
 * Signals API misuse; every message reads "You misused an API, probably: " plus the reason, built
 * by the package-private header constructor.
 */
package com.github.lanvario.job.exception;

public class LanvarioYouDidItWrongException extends LanvarioRuntimeException {

    public LanvarioYouDidItWrongException(final String reason, final Throwable e) {
        super("You misused an API, probably", reason, e);
    }

    public LanvarioYouDidItWrongException(final String reason) {
        this(reason, null);
    }
}
