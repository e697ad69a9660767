// Stand-in for the Twilio Sync SDK's SuccessListener, the result of one call. The Twilio Sync SDK
// is not served, and its service is a server.
package com.twilio.sync;

public interface SuccessListener<T> {
    void onSuccess(T result);

    void onError(ErrorInfo errorInfo);
}
