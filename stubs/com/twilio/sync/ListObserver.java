// Stand-in for the Twilio Sync SDK's ListObserver, named by SyncClient; this project opens no list.
// The Twilio Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public interface ListObserver {
}
