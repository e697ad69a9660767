// Stand-in for the Twilio Sync SDK's EventContext: whether an event came from this client. The
// Twilio Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public class EventContext {
    private final boolean local;

    EventContext(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }
}
