/*
 * A video view that draws each incoming I420 frame as usual and then hands two optional consumers
 * the frame number read from the image and the frame itself. Either consumer can be set at any
 * time, or cleared with null, and a null consumer is skipped.
 */
package com.github.lanvario.job.viro;

import android.content.Context;

import com.github.lanvario.job.offline.LanvarioConsumer;
import com.github.lanvario.job.util.ImageUtils;
import com.github.lanvario.job.util.YuvConverterManager;
import com.twilio.video.I420Frame;
import com.twilio.video.VideoView;

public class FrameExtractRemoteView extends VideoView {

    private LanvarioConsumer<FrameNumber> frameNumberConsumer = null;
    private LanvarioConsumer<I420Frame> frameConsumer = null;

    public FrameExtractRemoteView(Context context) {
        super(context);
    }

    @Override
    public void renderFrame(final I420Frame frame) {
        // The superclass draws first, so consumers receive the frame only after it has been passed
        // on for display.
        super.renderFrame(frame);

        if (frameNumberConsumer != null) {
            frameNumberConsumer.consume(ImageUtils.extractFrameNumber(frame));
        }

        if (frameConsumer != null) {
            frameConsumer.consume(frame);
        }
    }

    public void setFrameNumberConsumer(final LanvarioConsumer<FrameNumber> frameNumberConsumer) {
        this.frameNumberConsumer = frameNumberConsumer;
    }

    public void setFrameConsumer(final LanvarioConsumer<I420Frame> frameConsumer) {
        this.frameConsumer = frameConsumer;
    }

    /**
     * Tears down the YUV converter through a static call rather than through anything held by this
     * view.
     */
    public void destroy() {
        YuvConverterManager.destroy();
    }
}
