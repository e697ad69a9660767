// Stand-in for the Twilio Sync SDK's Stream: messages published on it reach every observer of the
// stream in the in-process service (see InProcessSyncService). The Twilio Sync SDK is not served,
// and its service is a server.
package com.twilio.sync;

import com.twilio.sync.internal.SuccessListenerForwarder;

import org.json.JSONObject;

public class Stream {
    public static class Message {
        private final String sid;
        private final JSONObject data;

        Message(String sid, JSONObject data) {
            this.sid = sid;
            this.data = data;
        }

        public String getSid() {
            return sid;
        }

        public JSONObject getData() {
            return data;
        }
    }

    private final String uniqueName;
    private final SyncClient client;

    Stream(String uniqueName, SyncClient client) {
        this.uniqueName = uniqueName;
        this.client = client;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void publishMessage(JSONObject data, SuccessListener<String> listener) {
        InProcessSyncService.publish(uniqueName, client, data, new SuccessListenerForwarder<String>(listener));
    }
}
