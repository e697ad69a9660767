// Stand-in for Twilio Video 2.x's LocalAudioTrack. There is no microphone, so it carries no sound,
// but it is published and its enabled state reaches the other participants. Twilio Video 2.x is a
// video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    private final String trackSid = Room.newSid("MT");
    private boolean enabled;
    Room room;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public String getTrackSid() {
        return trackSid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean enable(boolean enabled) {
        this.enabled = enabled;
        if (room != null) {
            room.trackEnabledChanged(this);
        }
        return true;
    }

    public void release() {
        if (room != null) {
            room.unpublish(this);
        }
    }
}
