// Stand-in for ViroCore's AnimationTransaction, which animates the property changes made between
// begin and commit. Nothing is drawn here, so the changes take effect at once, as when the
// animation has run. ViroCore is a renderer and is not served.
package com.viro.core;

public class AnimationTransaction {
    private static int openTransactions;

    public static void begin() {
        openTransactions++;
    }

    public static void setAnimationDuration(long durationMillis) {
    }

    public static void setAnimationDelay(long delayMillis) {
    }

    public static void setTimingFunction(AnimationTimingFunction timingFunction) {
    }

    public static AnimationTransaction commit() {
        if (openTransactions == 0) {
            throw new IllegalStateException("commit without begin");
        }
        openTransactions--;
        return new AnimationTransaction();
    }
}
