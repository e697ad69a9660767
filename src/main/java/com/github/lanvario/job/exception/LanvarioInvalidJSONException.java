package com.github.lanvario.job.exception;

/**
 * For cases where JSON does not conform to expectations.
 */
public class LanvarioInvalidJSONException extends LanvarioRuntimeException {

    public LanvarioInvalidJSONException(final String reason, final Throwable e) {
        super("JSON object was invalid: " + reason, e);
    }

    /**
     * The cause is null, but the message still gets the "JSON object was invalid: " prefix.
     */
    public LanvarioInvalidJSONException(final String reason) {
        this(reason, null);
    }
}
