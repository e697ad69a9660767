// Stand-in for Twilio Video 2.x's RoomState. Twilio Video 2.x is a video service and the device
// camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public enum RoomState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
