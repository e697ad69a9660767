// Stand-in for the Twilio Sync SDK's MapObserver; a caller overrides what it needs. The Twilio Sync
// SDK is not served, and its service is a server.
package com.twilio.sync;

import org.json.JSONObject;

public interface MapObserver {
    default void onOpened(Map map) {
    }

    default void onItemAdded(EventContext eventContext, Map.Item item) {
    }

    default void onItemUpdated(EventContext eventContext, Map.Item item, JSONObject previousItemData) {
    }

    default void onErrorOccurred(ErrorInfo errorInfo) {
    }
}
