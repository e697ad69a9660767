// Stand-in for Twilio Video 2.x's LocalDataTrack: each message sent reaches every subscriber's
// listener on the main looper. Twilio Video 2.x is a video service and the device camera, and the
// served 5.x / 7.x have another API.
package com.twilio.video;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDataTrack {
    private final String trackSid = Room.newSid("MT");
    final List<RemoteDataTrack> subscribers = new CopyOnWriteArrayList<>();
    Room room;

    public static LocalDataTrack create(Context context) {
        return new LocalDataTrack();
    }

    public String getTrackSid() {
        return trackSid;
    }

    public void send(ByteBuffer messageBuffer) {
        ByteBuffer message = messageBuffer.duplicate();
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        for (RemoteDataTrack subscriber : subscribers) {
            subscriber.receive(bytes);
        }
    }

    public void release() {
        if (room != null) {
            room.unpublish(this);
        }
    }
}
