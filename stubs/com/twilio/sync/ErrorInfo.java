// Stand-in for the Twilio Sync SDK's ErrorInfo, an error the service reports. The Twilio Sync SDK
// is not served, and its service is a server.
package com.twilio.sync;

public class ErrorInfo {
    public static final int CLIENT_SHUT_DOWN = 1401;
    public static final int INVALID_ACCESS_TOKEN = 20101;

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
