// Stand-in for Twilio Video 2.x's VideoConstraints, the formats a track accepts. Twilio Video 2.x
// is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

public class VideoConstraints {
    final VideoDimensions minVideoDimensions;
    final VideoDimensions maxVideoDimensions;
    final int minFps;
    final int maxFps;

    private VideoConstraints(Builder builder) {
        minVideoDimensions = builder.minVideoDimensions;
        maxVideoDimensions = builder.maxVideoDimensions;
        minFps = builder.minFps;
        maxFps = builder.maxFps;
    }

    boolean accepts(VideoFormat format) {
        return format.dimensions.fitsBetween(minVideoDimensions, maxVideoDimensions)
                && format.framerate >= minFps && format.framerate <= maxFps;
    }

    public static class Builder {
        private VideoDimensions minVideoDimensions = new VideoDimensions(0, 0);
        private VideoDimensions maxVideoDimensions = new VideoDimensions(Integer.MAX_VALUE, Integer.MAX_VALUE);
        private int minFps = 0;
        private int maxFps = Integer.MAX_VALUE;

        public Builder minVideoDimensions(VideoDimensions dimensions) {
            minVideoDimensions = dimensions;
            return this;
        }

        public Builder maxVideoDimensions(VideoDimensions dimensions) {
            maxVideoDimensions = dimensions;
            return this;
        }

        public Builder minFps(int fps) {
            minFps = fps;
            return this;
        }

        public Builder maxFps(int fps) {
            maxFps = fps;
            return this;
        }

        public VideoConstraints build() {
            return new VideoConstraints(this);
        }
    }
}
