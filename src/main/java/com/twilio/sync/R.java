package com.twilio.sync;

public final class R {
    private R() {}

    public static final class raw {
        public static final int rootcert=0x7f0d0008;
        private raw() {}
    }
}
