/*
 * Unchecked provider/consumer channel error, separate from LanvarioRuntimeException. Messages read
 * "Provider/Consumer error: [SimpleName] msg"; a null clazz throws NullPointerException while the
 * message is built.
 */
package com.github.lanvario.job.exception;

/**
 * Exception subclass indicating a problem with a provider/consumer channel.
 */
public class ProviderConsumerException extends RuntimeException {
    private static final String prefix = "Provider/Consumer error: ";

    public ProviderConsumerException(final Class<?> clazz, final String msg) {
        this(clazz, msg, null);
    }

    public ProviderConsumerException(final Class<?> clazz, final String msg, final Exception cause) {
        super(prefix + "["+ clazz.getSimpleName() + "] " + msg, cause);

    }
}
