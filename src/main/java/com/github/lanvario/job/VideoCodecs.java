/*
 * Maps codec names to Twilio VideoCodec objects; defaults gives H264 followed by VP8.
 */
package com.github.lanvario.job;

import com.twilio.video.H264Codec;
import com.twilio.video.VideoCodec;
import com.twilio.video.Vp8Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoCodecs {

  public static List<VideoCodec> defaults() {
    List<String> videoCodecNames = Arrays.asList("H264", "VP8");
    return fromNames(videoCodecNames);
  }

  /**
   * Builds a new list in input order; an empty input gives an empty list, and one unknown name
   * aborts the whole conversion with IllegalArgumentException.
   */
  public static List<VideoCodec> fromNames(List<String> videoCodecs) {
    List<VideoCodec> codecs = new ArrayList<>();
    for (String value : videoCodecs) {
      codecs.add(fromName(value));
    }
    return codecs;
  }

  public static VideoCodec fromName(String value) {
    VideoCodec videoCodec;
    // Matching is exact and case-sensitive, so "vp8" is rejected, and a null value throws
    // NullPointerException from the string switch.
    switch (value) {
      case "VP8":
        videoCodec = new Vp8Codec();
        break;
      case "H264":
        videoCodec = new H264Codec();
        break;
      default:
        throw new IllegalArgumentException("Unsupported codec name: " + value);
    }
    return videoCodec;
  }
}
