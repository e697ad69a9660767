// Stand-in for the Twilio Sync SDK's Options, which name the object to open. The Twilio Sync SDK is
// not served, and its service is a server.
package com.twilio.sync;

public class Options {
    private String uniqueName;

    public Options withUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
        return this;
    }

    public String getUniqueName() {
        return uniqueName;
    }
}
