// Stand-in for the Twilio Sync SDK's Map: its items are stored in the in-process service (see
// InProcessSyncService) and every observer of the map hears of them. The Twilio Sync SDK is not
// served, and its service is a server.
package com.twilio.sync;

import com.twilio.sync.internal.SuccessListenerForwarder;

import org.json.JSONObject;

public class Map {
    public static class Item {
        private final String key;
        private final JSONObject data;

        Item(String key, JSONObject data) {
            this.key = key;
            this.data = data;
        }

        public String getKey() {
            return key;
        }

        public JSONObject getData() {
            return data;
        }
    }

    private final String uniqueName;
    private final SyncClient client;

    Map(String uniqueName, SyncClient client) {
        this.uniqueName = uniqueName;
        this.client = client;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setItem(String key, JSONObject value, SuccessListener<Item> listener) {
        InProcessSyncService.setItem(uniqueName, client, key, value, new SuccessListenerForwarder<Item>(listener));
    }
}
