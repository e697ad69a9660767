// Stand-in for Twilio Video 2.x's Room: one participant's connection to a room of an in-process
// room service, where rooms are found by name. Participants of one room see each other, subscribe
// to each other's tracks and hear about each other leaving; every callback comes on the main
// looper, as the SDK's do on the thread that connected. Twilio Video 2.x is a video service and the
// device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Room {
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    /** The service: the connected participants of each room, by room name. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();
    private static int sids;

    private final Handler handler = new Handler(Looper.getMainLooper());
    final ConnectOptions options;
    private final Listener listener;
    /**
     * In the real SDK a participant's identity comes from its access token; this stub ignores the
     * token and numbers identities from a process-wide counter instead, giving participant-1,
     * participant-2 and so on.
     */
    final String identity = newSid("participant-");
    private RoomState state = RoomState.CONNECTING;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();

    Room(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    static synchronized String newSid(String prefix) {
        return prefix + (++sids);
    }

    private void connect() {
        if (state != RoomState.CONNECTING) {
            return;
        }
        // The real service checks the token itself and rejects one that is malformed, expired or
        // wrongly signed; this stub rejects only a null or blank token, so any other string
        // connects.
        if (options.accessToken == null || options.accessToken.trim().isEmpty()) {
            state = RoomState.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION,
                    "Invalid Access Token", "The access token is empty"));
            return;
        }
        List<Room> others;
        // Rooms exist only in this static map of the current process, while the real SDK reaches a
        // remote service, so only rooms created in this process can meet here.
        synchronized (ROOMS) {
            List<Room> members = ROOMS.get(options.roomName);
            if (members == null) {
                members = new ArrayList<>();
                ROOMS.put(options.roomName, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        for (LocalAudioTrack track : options.audioTracks) {
            track.room = this;
        }
        for (LocalVideoTrack track : options.videoTracks) {
            track.room = this;
        }
        for (LocalDataTrack track : options.dataTracks) {
            track.room = this;
        }
        for (Room other : others) {
            remoteParticipants.add(new RemoteParticipant(other));
        }
        state = RoomState.CONNECTED;
        listener.onConnected(this);
        subscribeLater(new ArrayList<>(remoteParticipants));

        for (Room other : others) {
            RemoteParticipant participant = new RemoteParticipant(this);
            other.remoteParticipants.add(participant);
            other.listener.onParticipantConnected(other, participant);
            other.subscribeLater(Collections.singletonList(participant));
        }
    }

    /** Tracks arrive after the connection callbacks, once the app has set its listeners. */
    private void subscribeLater(final List<RemoteParticipant> participants) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != RoomState.CONNECTED) {
                    return;
                }
                for (RemoteParticipant participant : participants) {
                    if (participant.publisher.state == RoomState.CONNECTED) {
                        participant.subscribe();
                    }
                }
            }
        });
    }

    public String getName() {
        return options.roomName;
    }

    public RoomState getState() {
        return state;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public void disconnect() {
        if (state == RoomState.DISCONNECTED) {
            return;
        }
        state = RoomState.DISCONNECTED;
        for (RemoteParticipant participant : remoteParticipants) {
            participant.unsubscribe();
        }
        remoteParticipants.clear();
        for (final Room other : othersInRoom()) {
            final RemoteParticipant participant = other.participantFor(this);
            if (participant != null) {
                participant.unsubscribe();
                other.remoteParticipants.remove(participant);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        other.listener.onParticipantDisconnected(other, participant);
                    }
                });
            }
        }
        synchronized (ROOMS) {
            List<Room> members = ROOMS.get(options.roomName);
            if (members != null) {
                members.remove(this);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
            }
        });
    }

    /** One report for the room: what the local tracks sent and the subscribed tracks received. */
    public void getStats(final StatsListener statsListener) {
        final StatsReport report = new StatsReport();
        if (state == RoomState.CONNECTED) {
            for (LocalAudioTrack track : options.audioTracks) {
                report.localAudioTrackStats.add(new LocalAudioTrackStats(track.getTrackSid()));
            }
            for (LocalVideoTrack track : options.videoTracks) {
                report.localVideoTrackStats.add(new LocalVideoTrackStats(videoCodec(), track));
            }
            for (RemoteParticipant participant : remoteParticipants) {
                for (LocalAudioTrack track : participant.publisher.options.audioTracks) {
                    report.remoteAudioTrackStats.add(new RemoteAudioTrackStats(track.getTrackSid()));
                }
                for (RemoteVideoTrackPublication publication : participant.getVideoTracks()) {
                    report.remoteVideoTrackStats.add(new RemoteVideoTrackStats(participant.publisher.videoCodec(), publication.track));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                statsListener.onStats(Collections.singletonList(report));
            }
        });
    }

    /** The codec this participant's video goes out in: its first preference, else VP8. */
    private String videoCodec() {
        return options.preferredVideoCodecs.isEmpty() ? "VP8" : options.preferredVideoCodecs.get(0).getName();
    }

    void trackEnabledChanged(final Object localTrack) {
        forEachViewOfThis(new ParticipantAction() {
            @Override
            public void run(RemoteParticipant participant) {
                participant.trackEnabledChanged(localTrack);
            }
        });
    }

    void unpublish(final Object localTrack) {
        forEachViewOfThis(new ParticipantAction() {
            @Override
            public void run(RemoteParticipant participant) {
                participant.unpublish(localTrack);
            }
        });
    }

    private interface ParticipantAction {
        void run(RemoteParticipant participant);
    }

    /** Runs the action on the main looper for this participant as each other participant sees it. */
    private void forEachViewOfThis(final ParticipantAction action) {
        if (state != RoomState.CONNECTED) {
            return;
        }
        for (Room other : othersInRoom()) {
            final RemoteParticipant participant = other.participantFor(this);
            if (participant != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        action.run(participant);
                    }
                });
            }
        }
    }

    private List<Room> othersInRoom() {
        synchronized (ROOMS) {
            List<Room> others = new ArrayList<>();
            List<Room> members = ROOMS.get(options.roomName);
            if (members != null) {
                others.addAll(members);
            }
            others.remove(this);
            return others;
        }
    }

    private RemoteParticipant participantFor(Room publisher) {
        for (RemoteParticipant participant : remoteParticipants) {
            if (participant.publisher == publisher) {
                return participant;
            }
        }
        return null;
    }
}
