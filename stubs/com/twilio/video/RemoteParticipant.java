// Stand-in for Twilio Video 2.x's RemoteParticipant: another participant of the room as seen from
// one connection, with the tracks it published and this side subscribed to. Twilio Video 2.x is a
// video service and the device camera, and the served 5.x / 7.x have another API.
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each track is published and subscribed together in subscribe(), and a subscription never fails
 * here: this stub never calls the subscription-failed callbacks, unlike the SDK, which calls them
 * when subscribing to a track fails.
 */
public class RemoteParticipant implements Participant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                                    RemoteAudioTrack track);

        void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                                            TwilioException exception);

        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication,
                                      RemoteAudioTrack track);

        void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                                    RemoteVideoTrack track);

        void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                                            TwilioException exception);

        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication,
                                      RemoteVideoTrack track);

        void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication);

        void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                                   RemoteDataTrack track);

        void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                                           TwilioException exception);

        void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication,
                                     RemoteDataTrack track);

        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);

        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);

        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
    }

    final Room publisher;
    private Listener listener;
    /** Each published track of the publisher, by its local track, with its publication here. */
    private final Map<Object, Object> publications = new LinkedHashMap<>();
    private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();

    RemoteParticipant(Room publisher) {
        this.publisher = publisher;
    }

    @Override
    public String getIdentity() {
        return publisher.identity;
    }

    @Override
    public List<RemoteVideoTrackPublication> getVideoTracks() {
        return videoTracks;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Publishes and subscribes every track the participant connected with, in that order. */
    void subscribe() {
        for (LocalAudioTrack local : publisher.options.audioTracks) {
            RemoteAudioTrackPublication publication = new RemoteAudioTrackPublication(new RemoteAudioTrack(local));
            publications.put(local, publication);
            if (listener != null) {
                listener.onAudioTrackPublished(this, publication);
                listener.onAudioTrackSubscribed(this, publication, publication.track);
            }
        }
        for (LocalVideoTrack local : publisher.options.videoTracks) {
            RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(new RemoteVideoTrack(local));
            publications.put(local, publication);
            videoTracks.add(publication);
            local.subscribers.add(publication.track);
            if (listener != null) {
                listener.onVideoTrackPublished(this, publication);
                listener.onVideoTrackSubscribed(this, publication, publication.track);
            }
        }
        for (LocalDataTrack local : publisher.options.dataTracks) {
            RemoteDataTrackPublication publication = new RemoteDataTrackPublication(new RemoteDataTrack());
            publications.put(local, publication);
            local.subscribers.add(publication.track);
            if (listener != null) {
                listener.onDataTrackPublished(this, publication);
                listener.onDataTrackSubscribed(this, publication, publication.track);
            }
        }
    }

    /** Stops whatever still flows from the publisher's tracks to this side. */
    void unsubscribe() {
        for (Map.Entry<Object, Object> entry : publications.entrySet()) {
            if (entry.getKey() instanceof LocalVideoTrack) {
                ((LocalVideoTrack) entry.getKey()).subscribers.remove(((RemoteVideoTrackPublication) entry.getValue()).track);
            } else if (entry.getKey() instanceof LocalDataTrack) {
                ((LocalDataTrack) entry.getKey()).subscribers.remove(((RemoteDataTrackPublication) entry.getValue()).track);
            }
        }
    }

    void trackEnabledChanged(Object local) {
        Object publication = publications.get(local);
        if (listener == null || publication == null) {
            return;
        }
        if (local instanceof LocalAudioTrack) {
            if (((LocalAudioTrack) local).isEnabled()) {
                listener.onAudioTrackEnabled(this, (RemoteAudioTrackPublication) publication);
            } else {
                listener.onAudioTrackDisabled(this, (RemoteAudioTrackPublication) publication);
            }
        } else if (((LocalVideoTrack) local).isEnabled()) {
            listener.onVideoTrackEnabled(this, (RemoteVideoTrackPublication) publication);
        } else {
            listener.onVideoTrackDisabled(this, (RemoteVideoTrackPublication) publication);
        }
    }

    void unpublish(Object local) {
        Object publication = publications.remove(local);
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            if (listener != null) {
                listener.onAudioTrackUnsubscribed(this, audio, audio.track);
                listener.onAudioTrackUnpublished(this, audio);
            }
        } else if (publication instanceof RemoteVideoTrackPublication) {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            videoTracks.remove(video);
            ((LocalVideoTrack) local).subscribers.remove(video.track);
            if (listener != null) {
                listener.onVideoTrackUnsubscribed(this, video, video.track);
                listener.onVideoTrackUnpublished(this, video);
            }
        } else if (publication instanceof RemoteDataTrackPublication) {
            RemoteDataTrackPublication data = (RemoteDataTrackPublication) publication;
            ((LocalDataTrack) local).subscribers.remove(data.track);
            if (listener != null) {
                listener.onDataTrackUnsubscribed(this, data, data.track);
                listener.onDataTrackUnpublished(this, data);
            }
        }
    }
}
