/*
 * Shows the customer's back camera as the full-size bottom layer of the job view and publishes the
 * same frames as the local video track. A snapshot renderer on that track serves capture()
 * requests. prepareLocalVideo must run before capture(), because it creates the snapshot renderer.
 * The result it returns is handed to CameraCapturerCompat to settle. Messages from the other side
 * arrive in handleEvent: a close message tears the view down, video status messages settle the
 * pending remote-video result, and laser messages drive the laser dot handler.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.exception.LanvarioRuntimeException;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.CustomerLaserDotHandler;
import com.github.lanvario.job.util.ImageUtils;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.video.CameraCapturer;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

/**
 * This is used to render the Customer view of the world
 * - The local view is a standard Twilio VideoView
 * - tools use the CustomerLaserDotHandler service class
 * - There is no LanvarioViroView, asking for it throws
 */
public class CustomerJobView extends BaseJobView {
	/**
	 * Created in init and attached to this view in prepareLocalVideo; the LASER_MOVE and
	 * LASER_HIDE events are forwarded to it.
	 */
	private CustomerLaserDotHandler laserHandler;
	private VideoView localView;
	private SnapshotRenderer snapshotRenderer;
	/**
	 * Replaced on every capture(); the snapshot listener settles whichever result is current when
	 * a frame arrives.
	 */
	private LanvarioResult<ImageData> snapshotDeferred;
	/**
	 * Created in prepareLocalVideo and passed to CameraCapturerCompat; nothing else in this class
	 * settles it.
	 */
	private LanvarioResult<Boolean> localVideoDeferred;
	private CameraCapturerCompat cameraCapturerCompat;

	public CustomerJobView(Context context, LanvarioJobDelegate delegate) {
		super(context, true, delegate);
		init(context);
	}

	public CustomerJobView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
		super(context, attrs, true, delegate);
		init(context);
	}

	public CustomerJobView(Context context, AttributeSet attrs, int defStyleAttr, LanvarioJobDelegate delegate) {
		super(context, attrs, defStyleAttr, true, delegate);
		init(context);
	}

	@Override
	public LanvarioViroView getLanvarioViroView() {
		throw new LanvarioRuntimeException("Customer Job View does not have a Viro View");
	}

	/**
	 * Shared by all three constructors and run after super, so the context is ready.
	 */
	private void init(Context context) {
		laserHandler = new CustomerLaserDotHandler(context);
	}

	@Override
	public LanvarioResult<Boolean> prepareLocalVideo() {
		localVideoDeferred = new LanvarioResult<>();

		localView = new VideoView(getContext());

		// Index 0 puts the video beneath any child already added, filling the view from the origin.
		addView(this.localView, 0, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));

		laserHandler.initialize(this);

		// Setting min and max to the same 720p size pins the resolution, while the frame rate may
		// vary from 10 to 30.
		VideoConstraints videoConstraints = new VideoConstraints.Builder()
				.minVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
				.maxVideoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS)
				.minFps(10)
				.maxFps(30)
				.build();


		cameraCapturerCompat = new CameraCapturerCompat(getContext(), CameraCapturer.CameraSource.BACK_CAMERA, localVideoDeferred);
		this.localVideoTrack = LocalVideoTrack.create(
				getContext(),
				videoEnabled,
				cameraCapturerCompat.getVideoCapturer(),
				videoConstraints);

		// the back camera image is shown as is, not mirrored
		localView.setMirror(false);
		localVideoTrack.addRenderer(this.localView);

		// A second renderer on the same track sees the same frames as the on-screen view, so a
		// snapshot matches what is shown.
		snapshotRenderer = new SnapshotRenderer(new SnapshotListener());
		localVideoTrack.addRenderer(snapshotRenderer);

		// force a relayout
		forceLayoutRefresh();

		return localVideoDeferred;
	}

	@Override
	public LanvarioResult<ImageData> capture() {
		playCameraSound();

		snapshotDeferred = new LanvarioResult<>();
		// The image arrives later through SnapshotListener. This needs the renderer created by
		// prepareLocalVideo.
		snapshotRenderer.takeSnapshot();

		return snapshotDeferred;
	}

	/**
	 * Remote participant video is not displayed in the customer view.
	 */
	@Override
	protected void addParticipantVideo(VideoTrack videoTrack) {
		// do nothing
	}

	@Override
	protected void removeParticipantVideo(VideoTrack videoTrack) {
		// do nothing
	}

	@Override
	protected void handleEvent(String messageType, String payload) {
		Log.d(TAG, "Event " + messageType + ": " + payload);

		// Unknown types fall through and are ignored. The isPending checks mean that whichever of
		// the two video status messages comes first decides the remote-video result, and later
		// ones are no-ops.
		switch (messageType) {
			case "CLOSE_LANVARIO":
				destroy();
				break;
			case "PRO_IGNORING_VIDEO":
				if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
					remoteVideoDeferred.resolve(false);
				}
				break;
			case "VIDEO_DATA_RECEIVED":
				if (remoteVideoDeferred != null && remoteVideoDeferred.isPending()) {
					remoteVideoDeferred.resolve(true);
				}
				break;
			case "LASER_MOVE":
				laserHandler.handleLaserMove(payload);
				break;
			case "LASER_HIDE":
				laserHandler.handleLaserHide();
				break;
		}
	}

	private class SnapshotListener implements SnapshotRenderer.Listener {
		private static final int SNAPSHOT_WRITE_ERROR_CODE = 600;

		@Override
		public void onSnapshotAvailable(Bitmap bitmap) {
			// A null path from saveFileToDevice means the save failed, and the capture is rejected
			// with code 600.
			String filepath = ImageUtils.saveFileToDevice(bitmap, getContext());
			if (filepath != null) {
				ImageData snapshot = ImageData.forNonARLanvarioShot(filepath);
				snapshotDeferred.resolve(snapshot);
			} else {
				snapshotDeferred.reject(new LanvarioJobError(SNAPSHOT_WRITE_ERROR_CODE, "Could not write jpeg to file"));
			}
		}
	}

}
