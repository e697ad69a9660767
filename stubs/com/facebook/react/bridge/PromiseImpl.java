// Stand-in for React Native's PromiseImpl, the promise the bridge hands to a module. With no JS
// side to call back, it records how it settled for the host to read.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public class PromiseImpl implements Promise {
    private boolean settled;
    private boolean resolved;
    private Object value;
    private String code;
    private String message;

    @Override
    public void resolve(@Nullable Object value) {
        settle(true, value, null, null);
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, String message, @Nullable Throwable throwable) {
        settle(false, throwable, code, message);
    }

    private void settle(boolean resolved, Object value, String code, String message) {
        if (settled) {
            throw new IllegalStateException("Promise settled twice: " + this);
        }
        this.settled = true;
        this.resolved = resolved;
        this.value = value;
        this.code = code;
        this.message = message;
    }

    public boolean isSettled() {
        return settled;
    }

    public boolean isResolved() {
        return resolved;
    }

    /** The resolved value, or the rejection's throwable. */
    public Object getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        if (!settled) {
            return "pending";
        }
        return resolved ? "resolved " + value : "rejected " + code + ": " + message;
    }
}
