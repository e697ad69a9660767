// Stand-in for the Twilio Sync SDK's DocumentObserver, named by SyncClient; this project opens no
// document. The Twilio Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public interface DocumentObserver {
}
