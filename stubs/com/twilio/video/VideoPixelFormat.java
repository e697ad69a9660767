// Stand-in for Twilio Video 2.x's VideoPixelFormat, the layout of captured frames. Twilio Video 2.x
// is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public enum VideoPixelFormat {
    NV21,
    RGBA_8888
}
