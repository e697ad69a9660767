/*
 * Wraps a frame number that may be absent, so a frame with no readable number is a value rather
 * than a null result. Callers check empty before calling get, which throws when nothing is held;
 * getOrNull returns the raw value.
 */
package com.github.lanvario.job.viro;

import android.support.annotation.Nullable;

import com.github.lanvario.job.exception.LanvarioYouDidItWrongException;

/*
Frame Number wrapper included to differentiate from null response
 */
public class FrameNumber {

    private final Integer frameNumber;

    /*
    non-error case that frame number not found
     */
    public FrameNumber() {
        this.frameNumber = null;
    }

    public FrameNumber(final Integer frameNumber) {
        this.frameNumber = frameNumber;
    }

    @Nullable
    public Integer getOrNull() {
        return this.frameNumber;
    }

    public Integer get() {
        if (empty()) {
            throw new LanvarioYouDidItWrongException("Null FrameNumber. You probably didn't check " +
                "if it was empty before retrieving the value. You should do that.");
        }
        return this.frameNumber;
    }

    public boolean empty() {
        return frameNumber == null;
    }
}
