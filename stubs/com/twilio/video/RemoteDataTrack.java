// Stand-in for Twilio Video 2.x's RemoteDataTrack: hands each message from the publisher to its
// listener on the main looper, as a big-endian buffer of the bytes sent. Twilio Video 2.x is a
// video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

public class RemoteDataTrack {
    public interface Listener {
        void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer messageBuffer);

        void onMessage(RemoteDataTrack remoteDataTrack, String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void receive(final byte[] message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMessage(RemoteDataTrack.this, ByteBuffer.wrap(message));
                }
            }
        });
    }
}
