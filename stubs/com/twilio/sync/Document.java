// Stand-in for the Twilio Sync SDK's Document, named by SyncClient; this project opens none. The
// Twilio Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public class Document {
}
