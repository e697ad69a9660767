// Stand-in for the Twilio Sync service, which is a server: one in-process service whose streams
// and maps are found by unique name and shared by every SyncClient in the process. A message
// published on a stream reaches every observer of that stream, local only for the client that
// published it; map items are stored and every observer of the map hears of them. Events arrive on
// the main looper, as a network answer would.
package com.twilio.sync;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

final class InProcessSyncService {

    private static final class Subscriber<O> {
        final SyncClient client;
        final O observer;

        Subscriber(SyncClient client, O observer) {
            this.client = client;
            this.observer = observer;
        }
    }

    private static final class MapState {
        final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        final java.util.List<Subscriber<MapObserver>> subscribers = new ArrayList<>();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final HashMap<String, java.util.List<Subscriber<StreamObserver>>> STREAMS = new HashMap<>();
    /**
     * Streams, map items and shut-down clients live only in these static fields, so they last as
     * long as the process and reach only clients within it, unlike the Twilio Sync service, which
     * keeps them on its server and shares them between devices.
     */
    private static final HashMap<String, MapState> MAPS = new HashMap<>();
    private static final Set<SyncClient> SHUT_DOWN = new HashSet<>();
    private static long messageCount;

    static synchronized Stream openStream(String uniqueName, SyncClient client, StreamObserver observer) {
        java.util.List<Subscriber<StreamObserver>> subscribers = STREAMS.get(uniqueName);
        if (subscribers == null) {
            subscribers = new ArrayList<>();
            STREAMS.put(uniqueName, subscribers);
        }
        subscribers.add(new Subscriber<>(client, observer));
        return new Stream(uniqueName, client);
    }

    static synchronized Map openMap(String uniqueName, SyncClient client, MapObserver observer) {
        mapState(uniqueName).subscribers.add(new Subscriber<>(client, observer));
        return new Map(uniqueName, client);
    }

    static synchronized void publish(String uniqueName, SyncClient publisher, JSONObject data,
                                     final SuccessListener<String> listener) {
        if (SHUT_DOWN.contains(publisher)) {
            listener.onError(new ErrorInfo(ErrorInfo.CLIENT_SHUT_DOWN, "The Sync client is shut down"));
            return;
        }
        final String sid = "TZ" + (++messageCount);
        final Stream.Message message = new Stream.Message(sid, data);
        java.util.List<Subscriber<StreamObserver>> subscribers = STREAMS.get(uniqueName);
        for (final Subscriber<StreamObserver> subscriber : subscribers == null
                ? new ArrayList<Subscriber<StreamObserver>>() : new ArrayList<>(subscribers)) {
            final EventContext context = new EventContext(subscriber.client == publisher);
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    subscriber.observer.onMessagePublished(context, message);
                }
            });
        }
        listener.onSuccess(sid);
    }

    static synchronized void setItem(String uniqueName, SyncClient writer, String key, JSONObject value,
                                     SuccessListener<Map.Item> listener) {
        if (SHUT_DOWN.contains(writer)) {
            listener.onError(new ErrorInfo(ErrorInfo.CLIENT_SHUT_DOWN, "The Sync client is shut down"));
            return;
        }
        MapState map = mapState(uniqueName);
        final JSONObject previous = map.items.put(key, value);
        final Map.Item item = new Map.Item(key, value);
        for (final Subscriber<MapObserver> subscriber : new ArrayList<>(map.subscribers)) {
            final EventContext context = new EventContext(subscriber.client == writer);
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (previous == null) {
                        subscriber.observer.onItemAdded(context, item);
                    } else {
                        subscriber.observer.onItemUpdated(context, item, previous);
                    }
                }
            });
        }
        listener.onSuccess(item);
    }

    /** The client's observers hear nothing more, and what it publishes fails. */
    static synchronized void shutDown(SyncClient client) {
        SHUT_DOWN.add(client);
        for (java.util.List<Subscriber<StreamObserver>> subscribers : STREAMS.values()) {
            removeClient(subscribers, client);
        }
        for (MapState map : MAPS.values()) {
            removeClient(map.subscribers, client);
        }
    }

    private static <O> void removeClient(java.util.List<Subscriber<O>> subscribers, SyncClient client) {
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            if (subscribers.get(i).client == client) {
                subscribers.remove(i);
            }
        }
    }

    private static MapState mapState(String uniqueName) {
        MapState map = MAPS.get(uniqueName);
        if (map == null) {
            map = new MapState();
            MAPS.put(uniqueName, map);
        }
        return map;
    }
}
