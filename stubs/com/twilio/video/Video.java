// Stand-in for Twilio Video 2.x's Video: connects to a room of the in-process room service that
// Room keeps. Twilio Video 2.x is a video service and the device camera, and the served 5.x / 7.x
// have another API.
package com.twilio.video;

import android.content.Context;

public class Video {
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        return new Room(connectOptions, roomListener);
    }
}
