// Stand-in for Twilio Video 2.x's VideoCodec, a codec a room may prefer. Twilio Video 2.x is a
// video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public abstract class VideoCodec {
    private final String name;

    protected VideoCodec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
