// Stand-in for Twilio Video 2.x's StatsReport, one peer connection's track stats. Twilio Video 2.x
// is a video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class StatsReport {
    final List<LocalAudioTrackStats> localAudioTrackStats = new ArrayList<>();
    final List<LocalVideoTrackStats> localVideoTrackStats = new ArrayList<>();
    final List<RemoteAudioTrackStats> remoteAudioTrackStats = new ArrayList<>();
    final List<RemoteVideoTrackStats> remoteVideoTrackStats = new ArrayList<>();

    public List<LocalAudioTrackStats> getLocalAudioTrackStats() {
        return localAudioTrackStats;
    }

    public List<LocalVideoTrackStats> getLocalVideoTrackStats() {
        return localVideoTrackStats;
    }

    public List<RemoteAudioTrackStats> getRemoteAudioTrackStats() {
        return remoteAudioTrackStats;
    }

    public List<RemoteVideoTrackStats> getRemoteVideoTrackStats() {
        return remoteVideoTrackStats;
    }
}
