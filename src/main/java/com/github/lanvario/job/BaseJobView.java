/*
 * Runs one side of a two-party live session inside an Android view: it creates local audio and
 * data tracks, joins a Twilio Video room, and opens a Twilio Sync stream and map that serve as a
 * message channel with the other party. connectToRoom publishes only the local tracks that are
 * non-null when it runs, so prepareLocalAudio and connectToSync must come first if audio and data
 * tracks are to be sent. Room, participant, data-track and stream callbacks update shared fields
 * (room, participant, syncStream and the deferred results) and call abstract hooks that subclasses
 * implement to show remote video and handle events. Results, logs and stats go back to the host
 * through the delegate, tagged with this view's id. destroy tears everything down and sets flags
 * that end the stats poll and silence errors expected during shutdown.
 */
package com.github.lanvario.job;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.audio.AudioDeviceHandler;
import com.github.lanvario.job.model.RemoteCameraTransform;
import com.github.lanvario.job.model.WorldItemMessage;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.sync.ErrorInfo;
import com.twilio.sync.EventContext;
import com.twilio.sync.Map;
import com.twilio.sync.MapObserver;
import com.twilio.sync.Options;
import com.twilio.sync.Stream;
import com.twilio.sync.StreamObserver;
import com.twilio.sync.SuccessListener;
import com.twilio.sync.SyncClient;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalAudioTrackStats;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.LocalVideoTrackStats;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteAudioTrackStats;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.RemoteVideoTrackStats;
import com.twilio.video.Room;
import com.twilio.video.RoomState;
import com.twilio.video.StatsListener;
import com.twilio.video.StatsReport;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoCodec;
import com.twilio.video.VideoTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Subclasses supply the rendering side (addParticipantVideo, removeParticipantVideo, handleEvent,
 * getLanvarioViroView) and may override the empty world-item and camera-transform hooks; this
 * class owns all media, room and Sync plumbing.
 */
public abstract class BaseJobView extends AbsoluteLayout implements LanvarioJobViewApi {
    /**
     * Sync service error code that is ignored while the view is being destroyed.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int SYNC_SERVICE_CONNECTION_ERROR_CODE = 1401;

    /**
     * getClass() is resolved at runtime, so log lines carry the concrete subclass's simple name
     * rather than BaseJobView.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Static, so one formatter instance is shared by every view; it stamps outgoing events with
     * milliseconds and a zone offset.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    /**
     * Nothing in this class sets this flag; it only gates the verbose message, buffer and
     * transform logging.
     */
    private static boolean debug = false;

    /**
     * Local video track
     */
    protected LocalVideoTrack localVideoTrack;

    /**
     * Local audio track
     */
    protected LocalAudioTrack localAudioTrack;

    /**
     * Local data track
     */
    protected LocalDataTrack localDataTrack;

    /**
     * Remote participant
     */
    protected Participant participant;

    protected Room room;

    protected SyncClient syncClient;
    protected Map syncMap;
    protected Stream syncStream;

    /**
     * Created and loaded in every constructor and released in destroy, so playCameraSound must not
     * be called after destroy.
     */
    private MediaActionSound mediaActionSound;
    /**
     * The same sound id is loaded up front and played later, so the first playCameraSound call
     * does not wait for loading.
     */
    private int sound = MediaActionSound.SHUTTER_CLICK;
    /**
     * Final and fixed at construction; its only use here is choosing which Sync map key declares
     * stream support.
     */
    protected final boolean customer;

    protected final LanvarioJobDelegate delegate;

    /**
     * These four are recreated on each connectToSync or connectToRoom call; confirmAudioConnection
     * and confirmVideoConnection return null until connectToRoom has run.
     */
    protected LanvarioResult<Boolean> remoteAudioDeferred;
    protected LanvarioResult<Boolean> remoteVideoDeferred;
    protected LanvarioResult<Boolean> connectDeferred;
    protected LanvarioResult<Boolean> syncDeferred;

    protected boolean audioEnabled = true;
    protected boolean videoEnabled = true;

    /**
     * Created in prepareLocalAudio; the room callbacks and audio subscription call it without a
     * null check, so prepareLocalAudio must run before connectToRoom.
     */
    private AudioDeviceHandler audioDeviceHandler;

    /**
     * Set at the end of destroy; the stats loop stops rescheduling once it is true, and
     * setItemInWorld drops connection errors while it is true.
     */
    protected boolean destroyed = false;
    /**
     * Set only when destroy itself disconnects a live room, so the onDisconnected callback that
     * follows leaves the audio mode alone.
     */
    private boolean disconnectedFromOnDestroy;
    /**
     * Computed once from the customer flag, e.g. true gives "customerUsesStreams" and false gives
     * "proUsesStreams".
     */
    private final String myStreamSupportKey;

    /**
     * The three constructors mirror the standard View constructors and do the same extra setup:
     * store the side and delegate, load the shutter sound, and fix the stream support key.
     */
    public BaseJobView(final Context context, final boolean customer, LanvarioJobDelegate delegate) {
        super(context);
        this.customer = customer;
        this.delegate = delegate;
        mediaActionSound = new MediaActionSound();
        mediaActionSound.load(sound);
        myStreamSupportKey = getStreamSupportKey(customer);
    }

    public BaseJobView(final Context context, AttributeSet attrs, boolean customer, LanvarioJobDelegate delegate) {
        super(context, attrs);
        this.customer = customer;
        this.delegate = delegate;
        mediaActionSound = new MediaActionSound();
        mediaActionSound.load(sound);
        myStreamSupportKey = getStreamSupportKey(customer);
    }

    public BaseJobView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                       final boolean customer, LanvarioJobDelegate delegate) {
        super(context, attrs, defStyleAttr);
        this.customer = customer;
        this.delegate = delegate;
        mediaActionSound = new MediaActionSound();
        mediaActionSound.load(sound);
        myStreamSupportKey = getStreamSupportKey(customer);
    }

    /**
     * Stores the flag as well as applying it, so a call before prepareLocalAudio still decides
     * whether the audio track starts enabled.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (localAudioTrack != null) {
            localAudioTrack.enable(enabled);
        }
    }

    /**
     * Only flips a track that already exists; this class never creates localVideoTrack, so until
     * it is set the flag is just stored.
     */
    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        if (localVideoTrack != null) {
            localVideoTrack.enable(enabled);
        }
    }

    @Override
    public LanvarioResult<Boolean> manipulateScene(java.util.Map<String, Object> config) {
        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioResult<Boolean> prepareLocalAudio() {
        // Pixel devices must not use OpenSL ES
        if (Build.MODEL != null && Build.MODEL.contains("Pixel")) {
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        }

        // Routes the hardware volume keys to the voice-call stream while this activity is in
        // front.
        delegate.getCurrentActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioDeviceHandler = new AudioDeviceHandler(audioManager);

        // The track starts enabled or disabled according to the last setAudioEnabled value, which
        // defaults to true.
        localAudioTrack = LocalAudioTrack.create(getContext(), audioEnabled);

        // Switches the device into call audio mode; the room listener switches it back with
        // configureAudio(false) after a failed connect or an ordinary disconnect.
        audioDeviceHandler.configureAudio(true);

        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioResult<Boolean> connectToSync(final String syncName, final String token) {
        // A repeat call shuts the previous client down first, so at most one Sync client is held.
        if (syncClient != null) {
            syncClient.shutdown();
            syncClient = null;
        }

        syncDeferred = new LanvarioResult<>();

        // The data track is created here, not in connectToRoom, so connectToSync must be called
        // first for the room to publish it.
        localDataTrack = LocalDataTrack.create(getContext());

        SyncClient.create(getContext(), token, SyncClient.Properties.defaultProperties(), new SuccessListener<SyncClient>() {
            @Override
            public void onSuccess(SyncClient syncClient) {
                // The outer field is replaced with the client given to the callback, which stream
                // and map opening then read.
                BaseJobView.this.syncClient = syncClient;
                connectToSyncStream(syncName).then(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        syncDeferred.resolve(true);
                    }
                }).fail(new FailCallback<LanvarioJobError>() {
                    @Override
                    public void onFail(LanvarioJobError e) {
                        syncDeferred.reject(e);
                    }
                });

                // Opened alongside the stream without waiting for it; for a sync name "job42" the
                // stream is "job42" and the map is "job42:world".
                connectToSyncMap(syncName);
            }

            @Override
            public void onError(final ErrorInfo errorInfo) {
                String error = "Error connecting to sync client: " + errorInfo;
                sendJsErrorMessage(error);
                // Sync client creation failed, so neither stream nor map is attempted and the
                // caller's result is rejected.
                syncDeferred.reject(new LanvarioJobError(errorInfo));
            }
        });

        return syncDeferred;
    }

    /**
     * Opens the companion map whose only use here is the stream-support flag; the observer ignores
     * all map changes.
     */
    private void connectToSyncMap(final String uniqueName) {
        Options options = new Options().withUniqueName(uniqueName + ":world");
        syncClient.openMap(options, new MapObserver() {
            @Override
            public void onItemAdded(EventContext eventContext, Map.Item item) {

            }

            @Override
            public void onOpened(Map map) {

            }
        }, new SuccessListener<Map>() {
            @Override
            public void onSuccess(Map map) {
                sendJsLogMessage("Connected to Sync map: " + uniqueName);
                BaseJobView.this.syncMap = map;
                // Runs only after the map is open, because the flag write needs syncMap set.
                declareSupportForSyncStreams();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                sendJsLogMessage("Error creating Sync map: " + errorInfo);
            }
        });
    }

    /**
     * Opens the stream under the bare sync name and wraps the open in its own result, which
     * connectToSync relays to syncDeferred.
     */
    private LanvarioResult<Boolean> connectToSyncStream(final String uniqueName) {
        final LanvarioResult<Boolean> syncStreamDeferred = new LanvarioResult<>();

        Options options = new Options().withUniqueName(uniqueName);
        syncClient.openStream(options, new StreamObserver() {
            @Override
            public void onMessagePublished(EventContext eventContext, Stream.Message message) {
                // Skip notifications for messages published by the local SDK itself
                if (!eventContext.isLocal()) {
                    // Only remote messages reach processMessage, so events this view publishes
                    // with sendEvent or setItemInWorld are not handled again here.
                    processMessage(message.getData());
                }
            }
        }, new SuccessListener<Stream>() {
            @Override
            public void onSuccess(Stream stream) {
                sendJsLogMessage("Connected to Sync stream: " + uniqueName);
                // From here on sendEvent and setItemInWorld can publish; before this they would
                // use a null stream.
                syncStream = stream;
                syncStreamDeferred.resolve(true);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                sendJsLogMessage("Error creating Sync stream: " + errorInfo);
                syncStreamDeferred.reject(new LanvarioJobError(errorInfo));
            }
        });

        return syncStreamDeferred;
    }

    @Override
    public LanvarioResult<Boolean> connectToRoom(String sessionId, String twilioToken, List<VideoCodec> preferedCodecs) {
        // New results on each call, so results returned by an earlier call are no longer the ones
        // the listeners settle.
        connectDeferred = new LanvarioResult<>();
        remoteAudioDeferred = new LanvarioResult<>();
        remoteVideoDeferred = new LanvarioResult<>();

        ConnectOptions.Builder builder = new ConnectOptions.Builder(twilioToken)
                .roomName(sessionId);

        // Each kind of local track is added only if it exists; a missing track simply is not
        // published.
        if (localAudioTrack != null) {
            builder.audioTracks(Collections.singletonList(localAudioTrack));
        }
        if (localVideoTrack != null) {
            builder.videoTracks(Collections.singletonList(localVideoTrack));
        }
        if (localDataTrack != null) {
            builder.dataTracks(Collections.singletonList(localDataTrack));
        }

        builder.preferVideoCodecs(preferedCodecs);

        // The returned Room is stored at once so destroy and the stats poll can reach it before
        // onConnected fires.
        room = Video.connect(getContext(), builder.build(), roomListener());
        // Starts a one-second stats poll that runs until destroy sets the destroyed flag.
        setupStatsReporting();
        return connectDeferred;
    }

    @Override
    public LanvarioResult<Boolean> confirmAudioConnection() {
        return remoteAudioDeferred;
    }

    @Override
    public LanvarioResult<Boolean> confirmVideoConnection() {
        return remoteVideoDeferred;
    }

    @Override
    public LanvarioResult<Boolean> destroy() {
        // A room that is already disconnected is left as is, so the flag stays false and a later
        // onDisconnected still restores audio.
        if (room != null && room.getState() != RoomState.DISCONNECTED) {
            room.disconnect();
            disconnectedFromOnDestroy = true;
        }

        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        if (localDataTrack != null) {
            localDataTrack.release();
            localDataTrack = null;
        }

        if (syncClient != null) {
            syncClient.shutdown();
            syncClient = null;
        }

        // The sound is released without a guard, so destroy should run only once per view.
        mediaActionSound.release();

        removeAllViews();
        // Set last; the stats loop checks it on its next tick and stops.
        destroyed = true;

        return LanvarioResult.resolveWith(true);
    }

    public void sendJsLogMessage(String msg) {
        // All delegate callbacks pass getId() so the host can tell which view a message came from.
        delegate.sendLogMessage(getId(), msg);
    }

    public void sendJsErrorMessage(String msg) {
        delegate.sendErrorMessage(getId(), msg);
    }

    /**
     * Reports "CONNECTED" when the tracked participant's first video track is enabled and
     * "DISABLED" otherwise; it needs a tracked participant with at least one subscribed video
     * track.
     */
    public void sendLanvarioStatusChange() {
        java.util.Map<String, Object> map = new HashMap<>();
        map.put("participantVideo", participant.getVideoTracks().get(0).getVideoTrack().isEnabled() ? "CONNECTED" : "DISABLED");
        delegate.sendLanvarioStatusChange(getId(), map);
    }

    public void onTextSelected(String formattedText) {
        delegate.onTextSelected(getId(), formattedText);
    }

    public void onImageLoaded() {
        delegate.onImageLoaded(getId());
    }

    public void sendStats(java.util.Map<String, Object> stats) {
        delegate.sendStats(getId(), stats);
    }

    /**
     * Posted so it runs on the UI thread after pending work; it re-measures at the current
     * measured size with EXACTLY specs and lays out at the current bounds, forcing children to lay
     * out again without changing this view's size.
     */
    public void forceLayoutRefresh() {
        this.post(new Runnable() {
            @Override
            public void run() {
                BaseJobView.this.measure(MeasureSpec.makeMeasureSpec(BaseJobView.this.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(BaseJobView.this.getMeasuredHeight(), MeasureSpec.EXACTLY));
                BaseJobView.this.layout(BaseJobView.this.getLeft(), BaseJobView.this.getTop(),
                        BaseJobView.this.getRight(), BaseJobView.this.getBottom());
            }
        });
    }

    /**
     * Sets up the twilio stats reporting.
     *
     * @see #statsListener()
     */
    private void setupStatsReporting() {
        // call room.getStats() on an interval
        BaseJobView.this.post(new Runnable() {
            @Override
            public void run() {
                // The Handler is built inside the posted Runnable, so it binds to the UI thread's
                // looper rather than the caller's thread.
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before every tick: once destroyed, the Runnable neither polls
                        // nor reposts itself, which ends the loop.
                        if (!destroyed) {
                            // A null room skips this tick but keeps the loop alive, so polling
                            // resumes if a room is set again before destroy.
                            if (room != null) {
                                room.getStats(statsListener());
                            }
                            // Reposts itself, so stats are requested roughly every 1000 ms, the
                            // first one 1000 ms after the view processes the post.
                            h.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Called from the participant listener when a remote video track is subscribed; unsubscription
     * calls removeParticipantVideo with the same track.
     */
    protected abstract void addParticipantVideo(VideoTrack videoTrack);

    protected abstract void removeParticipantVideo(VideoTrack videoTrack);

    /**
     * Receives the type and data strings of a remote "event" message, always via post, so it runs
     * on the UI thread.
     */
    protected abstract void handleEvent(String event, String data);

    /**
     * Default ignores world items; subclasses override it to apply "world" messages from the
     * stream.
     */
    protected void handleWorldItemMessage(WorldItemMessage message) {

    }

    /**
     * Tracks only one remote participant: while one is held, later arrivals are ignored and get no
     * listener, so their tracks trigger none of the callbacks below.
     */
    private void addParticipant(RemoteParticipant participant) {
        if (this.participant != null) {
            return;
        }

        this.participant = participant;
        participant.setListener(participantListener());
    }

    /**
     * Identities are compared, not object references; a departing participant that is not the
     * tracked one leaves the field untouched.
     */
    private void removeParticipant(final RemoteParticipant participant) {
        if (this.participant != null && !participant.getIdentity().equals(this.participant.getIdentity())) {
            return;
        }

        this.participant = null;
    }

    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(final Room room) {
                // Resolved before the participant check, so the caller learns of the connection
                // even if the room is empty.
                connectDeferred.resolve(true);
                // Handles a participant who was already in the room before this side joined; later
                // joiners arrive through onParticipantConnected.
                if (room.getRemoteParticipants().size() > 0) {
                    RemoteParticipant participant = room.getRemoteParticipants().get(0);
                    sendJsLogMessage("Found " + participant.getIdentity() + " in room");
                    addParticipant(participant);
                }
            }

            @Override
            public void onConnectFailure(final Room room, final TwilioException e) {
                // The room field still holds the failed Room here; it is cleared only by
                // onDisconnected.
                connectDeferred.reject(new LanvarioJobError(e));
                sendJsErrorMessage("Failed to connect: " + e.getExplanation());
                audioDeviceHandler.configureAudio(false);
            }

            @Override
            public void onDisconnected(final Room room, final TwilioException e) {
                if (e != null) {
                    sendJsErrorMessage("Disconnected from " + room.getName() + ", error: " + e.getExplanation());
                } else {
                    sendJsLogMessage("Disconnected from " + room.getName());
                }

                // Cleared so the stats poll stops querying this room and destroy does not
                // disconnect it again.
                BaseJobView.this.room = null;
                if (!disconnectedFromOnDestroy) {
                    // onDisconnected is called when we leave the room. If it is called from destroy(), then we shouldn't
                    // change the audio mode.
                    audioDeviceHandler.configureAudio(false);
                }
            }

            @Override
            public void onParticipantConnected(final Room room, final RemoteParticipant participant) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " joined");
                addParticipant(participant);
            }

            @Override
            public void onParticipantDisconnected(final Room room, final RemoteParticipant participant) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " left");
                removeParticipant(participant);
            }

            @Override
            public void onRecordingStarted(final Room room) {
                sendJsLogMessage("Recording started in room: " + room.getName());
            }

            @Override
            public void onRecordingStopped(final Room room) {
                sendJsLogMessage("Recording stopped in room: " + room.getName());
            }
        };

    }

    /**
     * One listener per tracked participant; most callbacks only log, while the audio, video, data
     * and enable or disable callbacks drive the results, subclass hooks and status reports.
     */
    private RemoteParticipant.Listener participantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(final RemoteParticipant remoteParticipant,
                                              final RemoteAudioTrackPublication remoteAudioTrackPublication) {
                sendJsLogMessage("Participant " + remoteParticipant.getIdentity() + " published audio");
            }

            @Override
            public void onAudioTrackUnpublished(final RemoteParticipant remoteParticipant,
                                                final RemoteAudioTrackPublication remoteAudioTrackPublication) {
                sendJsLogMessage("Participant " + remoteParticipant.getIdentity() + " unpublished audio");
            }

            @Override
            public void onAudioTrackSubscribed(final RemoteParticipant remoteParticipant,
                                               final RemoteAudioTrackPublication remoteAudioTrackPublication,
                                               final RemoteAudioTrack remoteAudioTrack) {
                // isPending guards the result so only the first subscription or failure settles
                // it; later ones are ignored.
                if (remoteAudioDeferred.isPending()) {
                    remoteAudioDeferred.resolve(true);
                }
                sendJsLogMessage("Subscribed to audio track of Participant " + participant.getIdentity());
                // Raises the call volume once there is remote audio to hear.
                audioDeviceHandler.setHighVolume();
            }

            @Override
            public void onAudioTrackSubscriptionFailed(final RemoteParticipant remoteParticipant,
                                                       final RemoteAudioTrackPublication remoteAudioTrackPublication,
                                                       final TwilioException e) {
                if (remoteAudioDeferred.isPending()) {
                    remoteAudioDeferred.reject(new LanvarioJobError(e));
                }
                sendJsLogMessage("Failed to subscribe to audio track of Participant " + participant.getIdentity());
            }

            @Override
            public void onAudioTrackUnsubscribed(final RemoteParticipant remoteParticipant,
                                                 final RemoteAudioTrackPublication remoteAudioTrackPublication,
                                                 final RemoteAudioTrack remoteAudioTrack) {
                sendJsLogMessage("Unsubscribed to audio track of Participant " + participant.getIdentity());
            }

            @Override
            public void onVideoTrackPublished(final RemoteParticipant remoteParticipant,
                                              final RemoteVideoTrackPublication remoteVideoTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " published video");
            }

            @Override
            public void onVideoTrackUnpublished(final RemoteParticipant remoteParticipant,
                                                final RemoteVideoTrackPublication remoteVideoTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " unpublished video");
            }

            @Override
            public void onVideoTrackSubscribed(final RemoteParticipant remoteParticipant,
                                               final RemoteVideoTrackPublication remoteVideoTrackPublication,
                                               final RemoteVideoTrack remoteVideoTrack) {
                sendJsLogMessage("Subscribed to video track of Participant " + participant.getIdentity());
                // Hands the track to the subclass to render; the matching removal happens in
                // onVideoTrackUnsubscribed.
                addParticipantVideo(remoteVideoTrack);

            }

            @Override
            public void onVideoTrackSubscriptionFailed(final RemoteParticipant remoteParticipant,
                                                       final RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                       final TwilioException e) {
                sendJsLogMessage("Failed to subscribe to video track of Participant " + participant.getIdentity());

            }

            @Override
            public void onVideoTrackUnsubscribed(final RemoteParticipant remoteParticipant,
                                                 final RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                 final RemoteVideoTrack remoteVideoTrack) {
                sendJsLogMessage("Unsubscribed to video track of Participant " + participant.getIdentity());
                removeParticipantVideo(remoteVideoTrack);
            }

            @Override
            public void onDataTrackPublished(final RemoteParticipant remoteParticipant,
                                             final RemoteDataTrackPublication remoteDataTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " published data track");
            }

            @Override
            public void onDataTrackUnpublished(final RemoteParticipant remoteParticipant,
                                               final RemoteDataTrackPublication remoteDataTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " unpublished data track");
            }

            @Override
            public void onDataTrackSubscribed(final RemoteParticipant remoteParticipant,
                                              final RemoteDataTrackPublication remoteDataTrackPublication,
                                              final RemoteDataTrack remoteDataTrack) {
                sendJsLogMessage("Subscribed to data track of Participant " + participant.getIdentity());
                // Camera transforms from the other side arrive through this data track's listener.
                remoteDataTrack.setListener(dataTrackListener());
            }

            @Override
            public void onDataTrackSubscriptionFailed(final RemoteParticipant remoteParticipant,
                                                      final RemoteDataTrackPublication remoteDataTrackPublication,
                                                      final TwilioException e) {
                sendJsLogMessage("Failed to subcribe to data track of Participant " + participant.getIdentity());
            }

            @Override
            public void onDataTrackUnsubscribed(final RemoteParticipant remoteParticipant,
                                                final RemoteDataTrackPublication remoteDataTrackPublication,
                                                final RemoteDataTrack remoteDataTrack) {
                sendJsLogMessage("Unsubscribed to data track of Participant " + participant.getIdentity());
            }

            @Override
            public void onAudioTrackEnabled(final RemoteParticipant remoteParticipant,
                                            final RemoteAudioTrackPublication remoteAudioTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " enabled audio");
            }

            @Override
            public void onAudioTrackDisabled(final RemoteParticipant remoteParticipant,
                                             final RemoteAudioTrackPublication remoteAudioTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " disabled audio");
            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant,
                                            RemoteVideoTrackPublication remoteVideoTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " enabled video");
                // Both enable and disable send a fresh status, which reads the current enabled
                // state instead of assuming one.
                sendLanvarioStatusChange();
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant,
                                             RemoteVideoTrackPublication remoteVideoTrackPublication) {
                sendJsLogMessage("Participant " + participant.getIdentity() + " disabled video");
                sendLanvarioStatusChange();
            }
        };
    }

    /**
     * Binary messages are decoded into camera transforms; string messages are ignored.
     */
    private RemoteDataTrack.Listener dataTrackListener() {
        return new RemoteDataTrack.Listener() {
            @Override
            public void onMessage(final RemoteDataTrack remoteDataTrack, final ByteBuffer byteBuffer) {
                if (debug) {
                    Log.d(TAG, "Data Track message of length: " + byteBuffer.capacity());
                }

                // A valid camera-transform message is exactly 68 bytes: 16 floats of 4 bytes for
                // the matrix plus one 4-byte int for the frame number (16 × 4 + 4 = 68). Anything
                // else is logged and dropped, so sender and receiver must change this layout
                // together.
                if (byteBuffer.capacity() != 68) {
                    Log.w(TAG, "Invalid number of bytes in data track. Expected 68 (16 floats and 1 int), but was: " + byteBuffer.capacity());
                    return;
                }
                // The float view starts at the buffer's current position, so the 16 matrix floats
                // come first and the frame number is read right after them.
                FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

                float[] transformArray = new float[16];
                floatBuffer.get(transformArray);

                // The last 4 bytes hold an int, read as an int right after the 16 floats, so a
                // negative value keeps its bits. Both values use the incoming buffer's byte order.
                int frameNumber = byteBuffer.asIntBuffer().get(16);

                if (debug) {
                    Log.d(TAG, "transformArray: " + Arrays.toString(transformArray));
                }

                onCameraTransformReceived(new RemoteCameraTransform(transformArray, frameNumber));
            }

            @Override
            public void onMessage(final RemoteDataTrack remoteDataTrack, final String s) {

            }
        };
    }

    /**
     * Default ignores transforms; subclasses override it to use the decoded matrix and frame
     * number.
     */
    protected void onCameraTransformReceived(RemoteCameraTransform cameraTransform) {

    }

    /**
     * Each callback builds one nested map: "remote" and "local", each with "video" and "audio"
     * lists, plus an empty "system" map, and sends it through sendStats.
     */
    private StatsListener statsListener() {

        return new StatsListener() {
            @Override
            public void onStats(final List<StatsReport> statsReports) {
                final List<java.util.Map<String, Object>> remoteVideoTrackStats = new ArrayList<>();
                final List<java.util.Map<String, Object>> remoteAudioTrackStats = new ArrayList<>();
                final List<java.util.Map<String, Object>> localVideoTrackStats = new ArrayList<>();
                final List<java.util.Map<String, Object>> localAudioTrackStats = new ArrayList<>();
                // Tracks from every report go into the same four lists, one map per track; with
                // one report holding two remote video tracks, remote.video has two entries.
                for (StatsReport report : statsReports) {
                    for (RemoteVideoTrackStats r : report.getRemoteVideoTrackStats()) {
                        java.util.Map<String, Object> m = new HashMap<>();
                        m.put("trackSid", r.trackSid);
                        m.put("width", r.dimensions.width);
                        m.put("height", r.dimensions.height);
                        m.put("frameRate", r.frameRate);
                        m.put("codec", r.codec);
                        m.put("packetsLost", r.packetsLost);
                        m.put("ssrc", r.ssrc);
                        m.put("timestamp", r.timestamp);
                        m.put("bytesReceived", r.bytesReceived);
                        m.put("packetsReceived", r.packetsReceived);
                        remoteVideoTrackStats.add(m);
                    }
                    for (RemoteAudioTrackStats r : report.getRemoteAudioTrackStats()) {
                        java.util.Map<String, Object> m = new HashMap<>();
                        m.put("trackSid", r.trackSid);
                        m.put("level", r.audioLevel);
                        m.put("jitter", r.jitter);
                        m.put("codec", r.codec);
                        m.put("packetsLost", r.packetsLost);
                        m.put("ssrc", r.ssrc);
                        m.put("timestamp", r.timestamp);
                        m.put("bytesReceived", r.bytesReceived);
                        m.put("packetsReceived", r.packetsReceived);
                        remoteAudioTrackStats.add(m);
                    }
                    for (LocalVideoTrackStats r : report.getLocalVideoTrackStats()) {
                        java.util.Map<String, Object> m = new HashMap<>();
                        m.put("trackSid", r.trackSid);
                        m.put("width", r.dimensions.width);
                        m.put("height", r.dimensions.height);
                        m.put("frameRate", r.frameRate);
                        m.put("capturedWidth", r.captureDimensions.width);
                        m.put("capturedHeight", r.captureDimensions.height);
                        m.put("capturedFrameRate", r.capturedFrameRate);
                        m.put("codec", r.codec);
                        m.put("packetsLost", r.packetsLost);
                        m.put("ssrc", r.ssrc);
                        m.put("timestamp", r.timestamp);
                        m.put("bytesSent", r.bytesSent);
                        m.put("packetsSent", r.packetsSent);
                        m.put("roundTripTime", r.roundTripTime);
                        localVideoTrackStats.add(m);
                    }
                    for (LocalAudioTrackStats r : report.getLocalAudioTrackStats()) {
                        java.util.Map<String, Object> m = new HashMap<>();
                        m.put("trackSid", r.trackSid);
                        m.put("level", r.audioLevel);
                        m.put("jitter", r.jitter);
                        m.put("codec", r.codec);
                        m.put("packetsLost", r.packetsLost);
                        m.put("ssrc", r.ssrc);
                        m.put("timestamp", r.timestamp);
                        m.put("bytesSent", r.bytesSent);
                        m.put("packetsSent", r.packetsSent);
                        m.put("roundTripTime", r.roundTripTime);
                        localAudioTrackStats.add(m);
                    }
                }
                java.util.Map<String, Object> remoteTrackStats = new HashMap<>();
                remoteTrackStats.put("video", remoteVideoTrackStats);
                remoteTrackStats.put("audio", remoteAudioTrackStats);

                java.util.Map<String, Object> localTrackStats = new HashMap<>();
                localTrackStats.put("video", localVideoTrackStats);
                localTrackStats.put("audio", localAudioTrackStats);
                java.util.Map<String, Object> systemStats = new HashMap<>();
                java.util.Map<String, Object> stats = new HashMap<>();
                stats.put("remote", remoteTrackStats);
                stats.put("local", localTrackStats);
                stats.put("system", systemStats);

                // sendStats runs on every poll even when all lists are empty, so the host gets a
                // heartbeat each second while connected.
                sendStats(stats);
                Log.d(TAG, "Stats: " + stats);
            }
        };
    }

    /**
     * Writes {"support": true} under this side's key in the world map, so the other party can see
     * that this side uses streams.
     */
    private void declareSupportForSyncStreams() {
        try {
            JSONObject value = new JSONObject();
            value.put("support", true);
            syncMap.setItem(myStreamSupportKey, value, new SuccessListener<Map.Item>() {
                @Override
                public void onSuccess(Map.Item item) {
                    Log.i(TAG, "Declared support for Sync Streams in case other party is pre-2.6.1");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Log.e(TAG, "Error declaring support for sync streams: " + errorInfo);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Error declaring support for sync streams", e);
        }
    }

    @Override
    public LanvarioResult<Boolean> playCameraSound() {
        // Plays the shutter sound loaded in the constructor; it does nothing to any camera.
        mediaActionSound.play(sound);
        return LanvarioResult.resolveWith(true);
    }

    /**
     * Routes by the top-level "type": "event" goes to handleEventMessage and "world" is wrapped in
     * a WorldItemMessage; other types are logged and dropped.
     */
    private void processMessage(JSONObject update) {
        String messageType;
        try {
            if (debug) {
                Log.i(TAG, "MESSAGE: " + update.toString());
            }
            // getString throws JSONException when "type" is missing, so such messages end in the
            // catch below and are reported to the host.
            messageType = update.getString("type");

            if (messageType == null) {
                return;
            }

            switch (messageType) {
                case "event":
                    handleEventMessage(update);
                    break;
                case "world":
                    handleWorldItemMessage(new WorldItemMessage(update));
                    break;
                default:
                    Log.i(TAG, "Skipping unknown message type " + messageType);
                    break;
            }
        } catch (JSONException e) {
            // Any JSON error from dispatch, including a missing "eventData" in an event, is
            // reported with the whole message text.
            delegate.sendErrorMessage(getId(), "Error processing message: " + update + "... " + e.getMessage());
            Log.e(TAG, "Error processing message", e);
        }
    }

    /**
     * Expects {"eventData": {"type": ..., "data": ...}}; a message with eventData but no inner
     * "type" is silently ignored.
     */
    private void handleEventMessage(JSONObject update) throws JSONException {
        String data;
        JSONObject eventMessage = update.getJSONObject("eventData");
        if (eventMessage.has("type")) {
            try {
                final String type = eventMessage.getString("type");
                // A type without data throws here and is reported by the inner catch, so
                // handleEvent always gets both strings.
                data = eventMessage.getString("data");
                if (type != null) {
                    // Posted so the subclass's handleEvent runs on the UI thread whichever thread
                    // delivered the stream message.
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            handleEvent(type, data);
                        }
                    });
                }
            } catch (JSONException e) {
                sendJsErrorMessage("Error reading Lanvario message: " + e.getMessage());
                Log.w(TAG, "Error reading Lanvario message: ", e);
            }
        }
    }

    /**
     * Publishes {"type": "event", "eventData": {"type", "data", "date"}}, the shape
     * handleEventMessage reads on the other side; syncStream must already be open.
     */
    public void sendEvent(final String type, final String data) {
        if (debug) {
            Log.i(TAG, "Sending " + type + ": " + data);
        }
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("type", type);
            eventData.put("data", data);
            eventData.put("date", dateFormat.format(new Date()));

            JSONObject message = new JSONObject();
            message.put("type", "event");
            message.put("eventData", eventData);
            // Publish failures arrive asynchronously and are reported to the host with the event
            // type and data.
            syncStream.publishMessage(message, new SuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "Successfully published to sync stream, event: " + type);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    String msg = "Error updating sync stream" +
                            ", event: " + type +
                            ", data: " + data +
                            ", error: " + errorInfo;
                    Log.e(TAG, msg);
                    sendJsErrorMessage(msg);
                }
            });
        } catch (JSONException e) {
            String msg = "Error sending Lanvario event " + type + ", data: " + data;
            Log.e(TAG, msg, e);
            sendJsErrorMessage(msg + ", error: " + e.getMessage());
        }
    }

    /**
     * Publishes {"type": "world", "itemKey": ..., "data": {...}} on the stream, not in the Sync
     * map; the receiving side wraps it in a WorldItemMessage.
     */
    public void setItemInWorld(final String itemKey, final java.util.Map<String, Object> data) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "world");
            message.put("itemKey", itemKey);
            // The Java map is converted into a nested JSONObject so the data goes as structured
            // JSON rather than a string.
            message.put("data", new JSONObject(data));
            syncStream.publishMessage(message, new SuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "Successfully published to sync stream, world item: " + itemKey);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    // Only the connection error code seen while destroy is under way is dropped;
                    // the same code at any other time is still reported.
                    if (errorInfo.getCode() == SYNC_SERVICE_CONNECTION_ERROR_CODE && destroyed) {
                        return; // ignore this error if destroy is in progress
                    }

                    String msg = "Error updating sync stream, world item: " + itemKey +
                            ", data: " + data +
                            ", error: " + errorInfo;
                    Log.e(TAG, msg);
                    sendJsErrorMessage(msg);
                }
            });
        } catch (JSONException e) {
            String msg = "Error setting Lanvario world item " + itemKey + ", data: " + data;
            Log.e(TAG, msg, e);
            sendJsErrorMessage(msg + ", error: " + e.getMessage());
        }
    }

    /**
     * Cached output file for the recording in progress; cleared by endRecording so the next
     * recording gets a new name.
     */
    private File mRecordingOutput;

    /**
     * Built lazily in the app's external Movies directory and named by the current milliseconds,
     * e.g. 12345 gives "12345.mp4"; repeat calls return the same file until endRecording clears
     * it.
     */
    private File getRecordingOutput() {
        if (mRecordingOutput == null) {
            // getExternalFilesDir ensures that a new mediaStorage directory is created if it does
            // not exist.
            File mediaStorage =
                    getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

            // Create a media file name
            String timeStamp = String.valueOf(System.currentTimeMillis());
            mRecordingOutput = new File(mediaStorage, timeStamp + ".mp4");
        }
        return mRecordingOutput;
    }

    @Override
    public LanvarioResult<Boolean> toggleRecordingStatus(Boolean enable) {
        Activity currentActivity = delegate.getCurrentActivity();
        if (!(currentActivity instanceof ScreenRecordActivity)) {
            return LanvarioResult.resolveWith(false);
        }

        ScreenRecordActivity recordingActivity = (ScreenRecordActivity) currentActivity;

        if (enable) {
            // The callback lets the activity end the recording itself, which goes through the same
            // endRecording path as a disable request.
            recordingActivity.startRecording(
                    getRecordingOutput().getAbsolutePath(), new ScreenRecordingCallback() {
                        @Override
                        public void onRecordingStop() {
                            endRecording(recordingActivity);
                        }
                    });
        } else {
            endRecording(recordingActivity);
        }

        return LanvarioResult.resolveWith(true);
    }

    /**
     * Stops the activity's recording, hands the resulting session to the host, then forgets the
     * output file so the next start gets a fresh one.
     */
    private void endRecording(ScreenRecordActivity recordingActivity) {
        // Stop screen recording
        RecordSession session = recordingActivity.stopRecording();

        delegate.sendRecordSession(getId(), session);

        mRecordingOutput = null;
    }

    /**
     * Pure mapping from side to map key; the customer and the other side use different keys, so
     * each side's flag has its own entry.
     */
    private static String getStreamSupportKey(boolean customer) {
        return customer ? "customerUsesStreams" : "proUsesStreams";
    }

    /**
     * Gives the host the subclass's scene view; this class never calls it itself.
     */
    public abstract LanvarioViroView getLanvarioViroView();
}
