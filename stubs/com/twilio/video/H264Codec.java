// Stand-in for Twilio Video 2.x's H264Codec. Twilio Video 2.x is a video service and the device
// camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class H264Codec extends VideoCodec {
    public H264Codec() {
        super("H264");
    }
}
