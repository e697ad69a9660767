// Stand-in for the Twilio Sync SDK's Disposable, an object holding native resources. The Twilio
// Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public interface Disposable {
    void dispose();
}
