// Stand-in for the Twilio Sync SDK's StreamObserver; a caller overrides what it needs. The Twilio
// Sync SDK is not served, and its service is a server.
package com.twilio.sync;

public interface StreamObserver {
    default void onOpened(Stream stream) {
    }

    default void onMessagePublished(EventContext eventContext, Stream.Message message) {
    }

    default void onErrorOccurred(ErrorInfo errorInfo) {
    }
}
