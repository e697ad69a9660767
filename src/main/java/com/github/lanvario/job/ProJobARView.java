/*
 * Pro-side job view: the customer's video is rendered into a FrameExtractRemoteView that sits
 * beneath a Viro scene view. The remote view passes frame numbers to the scene view, which also
 * stores camera transforms received from the customer. The tool and the object-detection URL can
 * be set at any time. Each is kept and re-applied once its target exists, the tool only after
 * scene setup completes. On the first remote frame it sends VIDEO_DATA_RECEIVED, which the
 * customer views use to settle their remote-video result, and resolves its own remote-video
 * result.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.model.RemoteCameraTransform;
import com.github.lanvario.job.model.WorldItemMessage;
import com.github.lanvario.job.tool.LaserConfig;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.util.ObjectDetectionFrameConsumer;
import com.github.lanvario.job.viro.FrameExtractRemoteView;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoTrack;

public class ProJobARView extends BaseJobView implements ProJobViewApi {
    /**
     * Kept so it can be applied again when the scene finishes setting up.
     */
    private String currentTool;
    private String objectDetectionApiUrl;
    /**
     * Built from a drawable resource id that is 0 when the XML attribute is absent.
     */
    private LaserConfig laserConfig;

	private LanvarioViroSceneView lanvarioViroView;
	private FrameExtractRemoteView remoteView;

	public ProJobARView(Context context, LanvarioJobDelegate delegate, int laserImageResId) {
		super(context, false, delegate);
		init(context, laserImageResId);
	}

	public ProJobARView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
		super(context, attrs, false, delegate);
		init(context, attrs, 0);
	}

	public ProJobARView(Context context, AttributeSet attrs, int defStyleAttr, LanvarioJobDelegate delegate) {
		super(context, attrs, defStyleAttr, false, delegate);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * The attribute defaults to 0, and the TypedArray is recycled in finally even if reading
	 * fails.
	 */
	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.ProJobARView,
				defStyleAttr,
				0);

		int laserRes;
		try {
			laserRes = typedArray.getResourceId(R.styleable.ProJobARView_laserImage, 0);
		} finally {
			typedArray.recycle();
		}

		init(context, laserRes);
	}

	private void init(Context context, int laserRes) {
		laserConfig = new LaserConfig(context, laserRes);
	}

	/**
	 * May be called before prepareLocalVideo. The value is kept, and applied once the scene is set
	 * up.
	 */
	public void setTool(String tool) {
		this.currentTool = tool;
		applyLanvarioTool();
	}

	public void setObjectDetectionApiUrl(String objectDetectionApiUrl) {
		this.objectDetectionApiUrl = objectDetectionApiUrl;
		applyObjectDetectionUrl();
	}

	@Override
	public LaserConfig getLaserConfig() {
		return laserConfig;
	}

	@Override
	public LanvarioResult<Boolean> destroy() {
		// The remote view is created together with the scene view in prepareLocalVideo, so one
		// check covers both. Clearing the field makes a second destroy skip this block.
		if(lanvarioViroView != null) {
			lanvarioViroView.destroy();
			lanvarioViroView = null;
			remoteView.destroy();
		}

		return super.destroy();
	}

	@Override
	public LanvarioViroView getLanvarioViroView() {
		return lanvarioViroView;
	}

	/**
	 * This view does not act on any message types.
	 */
	@Override
	protected void handleEvent(String messageType, String payload) {

	}

	protected void onCameraTransformReceived(RemoteCameraTransform transform) {
		// The destroyed flag from the base class stops transforms that arrive after teardown from
		// reaching the scene view.
		if (!destroyed) {
			this.lanvarioViroView.storeCameraTransform(transform);
		}
	}

	@Override
	public LanvarioResult<Boolean> prepareLocalVideo() {
		Context context = getContext();

		lanvarioViroView = new LanvarioViroSceneView(context);
		// Covers setTool calls made before the scene was ready by applying the stored tool once
		// setup finishes.
		lanvarioViroView.setSceneSetupListener(new Runnable() {
			@Override
			public void run() {
				applyLanvarioTool();
			}
		});
		remoteView = new FrameExtractRemoteView(context);

		remoteView.setFrameNumberConsumer(lanvarioViroView);
		remoteView.setVideoScaleType(VideoScaleType.ASPECT_FILL);
		remoteView.setListener(videoViewListener());

		// Applies any URL set before this point.
		applyObjectDetectionUrl();

        addView(lanvarioViroView.provideView(), 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
        // Both views are inserted at index 0, so the remote video added second ends up beneath the
        // scene view.
        addView(remoteView, 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));

		// force a relayout
		forceLayoutRefresh();

		// The returned result is the scene view's own setup result.
		return lanvarioViroView.prepareScene();
	}

	private void applyLanvarioTool() {
		// Before the scene is set up, setTool only stores the value.
		if(lanvarioViroView != null && lanvarioViroView.getSceneSetupStatus()) {
			Log.i(TAG, "Applying tool: " + currentTool);
			lanvarioViroView.replaceTool(ToolHandlers.create(currentTool, this, getContext()));
		}
	}

	private void applyObjectDetectionUrl() {
		if(remoteView != null) {
			// A null URL removes any frame consumer that was installed earlier.
			if(objectDetectionApiUrl == null) {
				remoteView.setFrameConsumer(null);
			} else {
				Log.i(TAG, "Configuring ObjectDetectionFrameConsumer for: " + objectDetectionApiUrl);
				remoteView.setFrameConsumer(new ObjectDetectionFrameConsumer(this, objectDetectionApiUrl));
			}
		}
	}

	@Override
	protected void handleWorldItemMessage(WorldItemMessage message) {
		lanvarioViroView.handleWorldItemMessage(message);
	}

	@Override
	public LanvarioResult<ImageData> capture() {
		throw new UnsupportedOperationException("Pro can't capture frame");
	}

	@Override
	protected void addParticipantVideo(VideoTrack videoTrack) {
		// The remote view is also the frame source that feeds frame numbers and, when set, object
		// detection.
		videoTrack.addRenderer(remoteView);
		forceLayoutRefresh();
	}

	@Override
	protected void removeParticipantVideo(VideoTrack videoTrack) {
		videoTrack.removeRenderer(remoteView);
	}

	private VideoRenderer.Listener videoViewListener() {
		return new VideoRenderer.Listener() {
			@Override
			public void onFirstFrame() {
				// The customer side receives this and resolves its pending remote-video result.
				sendEvent("VIDEO_DATA_RECEIVED", "");

				remoteVideoDeferred.resolve(true);
			}

			@Override
			public void onFrameDimensionsChanged(int width, int height, int rotation) {
				Log.i("Lanvario", "Frame dimensions changed: " + width + ", " + height + ", " + rotation);
				// The layout is refreshed whenever the incoming frame size or rotation changes.
				forceLayoutRefresh();
			}
		};
	}
}
