// Stand-in for the Twilio Sync SDK's SuccessListenerForwarder: hands each result to its listener on
// the looper of the thread that made it. The Twilio Sync SDK is not served, and its service is a
// server.
package com.twilio.sync.internal;

import android.os.Handler;

import com.twilio.sync.ErrorInfo;
import com.twilio.sync.SuccessListener;

public class SuccessListenerForwarder<T> implements SuccessListener<T> {
    private final Handler handler = HandlerUtil.setupListenerHandler();
    private final SuccessListener<T> listener;

    public SuccessListenerForwarder(SuccessListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void onError(final ErrorInfo errorInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(errorInfo);
                }
            }
        });
    }
}
