/*
 * Hosts the non-AR camera experience in a layout and returns every command as a resolved
 * LanvarioResult. prepareLocalVideo starts the preview and adds the camera surface as the bottom
 * child, so the view has no content before it runs. When a recording stops, the file path is also
 * sent to the delegate under this view's id.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.LanvarioJobDelegate;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;

public class LanvarioVisionView extends AbsoluteLayout implements LanvarioVisionApi {
    private static final String TAG = "LanvarioVisionView";

    private final LanvarioVisionExperience experience;
    private final LanvarioJobDelegate delegate;

    private String fileUri;

    public LanvarioVisionView(Context c, LanvarioJobDelegate jobDelegate) {
        super(c);
        this.delegate = jobDelegate;
        this.experience = new LanvarioVisionExperience(c);
    }

    @Override
    public LanvarioResult<Boolean> prepareLocalVideo() {
        experience.prepareLocalVideo();
        // Index 0 puts the camera surface behind any other children, filling the layout from its
        // top-left corner.
        addView(experience.getView(), 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
        forceLayoutRefresh();
        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioResult<Boolean> destroy() {
        experience.destroy();
        removeAllViews();
        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioResult<ImageData> capture() {
        return experience.capture();
    }

    @Override
    public LanvarioResult<Boolean> toggleRecordingStatus(Boolean isRecording) {
        experience.toggleRecordingStatus(isRecording);

        if (!isRecording) {
            // Read just after the file consumer has stopped, so the path names the file that has
            // just been finished.
            fileUri = experience.getRecordingUri();
            sendRecordingUri(fileUri);
        }

        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioResult<Boolean> clear() {
        return LanvarioResult.resolveWith(true);
    }

    public void sendRecordingUri(String uri) {
        this.delegate.sendRecordingUri(getId(), uri);
    }

    public void forceLayoutRefresh() {
        // Posted so it runs after the current call returns. It re-measures at the current size and
        // lays out the children again, including the surface just added.
        post(new Runnable() {
            @Override
            public void run() {
                measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }
}
