package com.github.lanvario.job.tool;

import android.view.MotionEvent;

/**
 * A tool that reacts to touches on the job view and can be cleared or destroyed.
 */
public interface ToolHandler {
    void handleTouch(MotionEvent event);

    void destroy();

    /**
     * Resets or hides the tool's current state without tearing it down as destroy does.
     */
    void clear();
}
