// Stand-in for Twilio Video 2.x's Vp8Codec. Twilio Video 2.x is a video service and the device
// camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class Vp8Codec extends VideoCodec {
    public Vp8Codec() {
        super("VP8");
    }
}
