/*
 * Hosts the AR experience on top of BaseJobView. prepareLocalVideo creates the AR view, adds it as
 * the bottom child and returns the scene preparation result; the other commands forward to that
 * view. The base class's video-call hooks are left empty here. A tool name can be set at any time:
 * it is applied at once if a scene exists, and otherwise when the scene setup listener fires.
 */
package com.github.lanvario.job.offline;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.LanvarioJobDelegate;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioJobViewApi;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.viro.LanvarioViroARView;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.video.VideoTrack;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * AR variant. lanvarioViroView exists only between prepareLocalVideo and destroy, so capture,
 * recording and clear need prepareLocalVideo first.
 */
public class LanvarioVisionViewAR extends BaseJobView implements LanvarioJobViewApi, LanvarioVisionApi {
    private static final String TAG = LanvarioVisionViewAR.class.getSimpleName();

    private LanvarioViroARView lanvarioViroView;
    private String currentTool;

    public LanvarioVisionViewAR(Context c, LanvarioJobDelegate jobDelegate) {
        super(c, false, jobDelegate);
    }

    @Override
    public LanvarioResult<Boolean> prepareLocalVideo() {
        sendJsLogMessage("Setting up Onsite Lanvario view");
        lanvarioViroView = new LanvarioViroARView(getContext());
        // Reapplies the stored tool once the scene is ready, which covers a setTool call made
        // before the scene existed.
        lanvarioViroView.setSceneSetupListener(new Runnable() {
            @Override
            public void run() {
                applyLanvarioTool();
            }
        });
        addView(lanvarioViroView.provideView(), 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
        forceLayoutRefresh();
        // The caller gets the scene's own result, unlike the non-AR view, which always resolves
        // with true.
        return lanvarioViroView.prepareScene();
    }

    @Override
    public LanvarioResult<Boolean> destroy() {
        sendJsLogMessage("Destroying Onsite Lanvario view");
        if (lanvarioViroView != null) {
            lanvarioViroView.destroy();
            // Cleared so that applyLanvarioTool sees no view after destroy and skips applying the
            // tool.
            lanvarioViroView = null;
        }

        return super.destroy();
    }

    @Override
    public LanvarioResult<ImageData> capture() {
        // The click plays before the capture is requested, whether or not the capture later
        // succeeds.
        playCameraSound();
        return lanvarioViroView.capture();
    }

    @Override
    public LanvarioResult<Boolean> toggleRecordingStatus(Boolean isRecording) {
        if (isRecording) {
            sendJsLogMessage("Beginning recording");
            lanvarioViroView.startRecording();
        } else {
            sendJsLogMessage("Finishing recording");
            // The recording URI is sent from the done callback, so it reaches the delegate only
            // after stopping finishes; a failure is sent as a JS error message instead.
            lanvarioViroView.stopRecording().done(
                    new DoneCallback<String>() {
                        @Override
                        public void onDone(String fileUri) {
                            delegate.sendRecordingUri(getId(), fileUri);
                        }
                    }
            ).fail(new FailCallback<LanvarioJobError>() {
                @Override
                public void onFail(LanvarioJobError ex) {
                    sendJsErrorMessage("Failed to record video" + ex);
                }
            });
        }

        // Resolves at once, without waiting for recording to start or stop.
        return LanvarioResult.resolveWith(true);
    }

    @Override
    public LanvarioViroView getLanvarioViroView() {
        return lanvarioViroView;
    }

    @Override
    protected void addParticipantVideo(VideoTrack track) {
        // NOOP for onsite lanvario
    }

    @Override
    protected void removeParticipantVideo(VideoTrack track) {
        // NOOP for onsite lanvario
    }

    @Override
    protected void handleEvent(String eventName, String payload) {
        // NOOP for onsite lanvario
    }

    public void setTool(String newTool) {
        // Stored first so the scene setup listener can apply it later if no scene exists yet.
        currentTool = newTool;
        applyLanvarioTool();
    }

    private void applyLanvarioTool() {
        sendJsLogMessage("Setting " + currentTool + " as Onsite Lanvario tool");
        if (lanvarioViroView != null && lanvarioViroView.getScene() != null) {
            // A tool set before the scene exists is kept, and applied once the scene is set up.
            lanvarioViroView.setTool(ToolHandlers.create(currentTool, this, getContext()));
        }
    }

    @Override
    public LanvarioResult<Boolean> clear() {
        lanvarioViroView.clear();
        return LanvarioResult.resolveWith(true);
    }
}
