/*
 * Pro-side job view that shows the remote participant's video full-size and forwards touches to a
 * named tool. Every constructor ends by building a LaserConfig, either from the laserImage XML
 * attribute or from a drawable id argument. prepareLocalVideo creates the VideoView that
 * addParticipantVideo renders tracks into, so it has to run before tracks arrive. The first
 * rendered frame sends VIDEO_DATA_RECEIVED and resolves the inherited remoteVideoDeferred. Frame
 * capture and the Viro view are not offered and throw.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.exception.LanvarioRuntimeException;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.LaserConfig;
import com.github.lanvario.job.tool.ToolHandler;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

public class ProJobView extends BaseJobView implements ProJobViewApi {
  private LaserConfig laserConfig;
  private VideoView remoteView;
  private ToolHandler tool = null;

  public ProJobView(Context context, AttributeSet attrs, int defStyle, LanvarioJobDelegate delegate) {
    super(context, attrs, defStyle, false, delegate);
    init(context, attrs, defStyle);
  }

  public ProJobView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
    super(context, attrs, false, delegate);
    init(context, attrs, 0);
  }

  public ProJobView(Context context, LanvarioJobDelegate delegate, @DrawableRes int laserImageResource) {
    super(context, false, delegate);
    init(context, laserImageResource);
  }

  /**
   * Reads the laserImage resource id with the given default style, getting 0 when the attribute is
   * absent; the finally block recycles the TypedArray even when reading throws.
   */
  private void init(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProJobView, defStyle, 0);
    int imageResource;
    try {
      imageResource = a.getResourceId(R.styleable.ProJobView_laserImage, 0);
    } finally {
      a.recycle();
    }
    init(context, imageResource);
  }

  /**
   * All three constructors end here, so laserConfig is set once construction returns.
   */
  private void init(Context context, @DrawableRes int laserImageResource) {
    laserConfig = new LaserConfig(context, laserImageResource);
  }

  /**
   * Builds the handler by name, passing this view as its ProJobViewApi host; from then on
   * onTouchEvent forwards touches to it.
   */
  public void setTool(String toolName) {
    tool = ToolHandlers.create(toolName, this, getContext());
  }

  @Override
  protected void handleEvent(String name, String data) {
    // do nothing
  }

  @Override
  public LaserConfig getLaserConfig() {
    return laserConfig;
  }

  /**
   * Destroys and clears the tool first, so onTouchEvent stops forwarding to it, then runs the base
   * teardown.
   */
  public LanvarioResult<Boolean> destroy() {
    if (tool != null) {
      tool.destroy();
      tool = null;
    }
    return super.destroy();
  }

  public LanvarioResult<Boolean> prepareLocalVideo() {
    // The remote video fills this view, and index 0 in addView draws it beneath any other
    // children.
    remoteView = new VideoView(getContext());
    remoteView.setVideoScaleType(VideoScaleType.ASPECT_FILL);
    remoteView.setListener(videoViewListener());
    // AbsoluteLayout params at x=0, y=0 with MATCH_PARENT width and height pin it to the whole
    // view.
    addView(remoteView, 0, new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
    return LanvarioResult.resolveWith(true);
  }

  public LanvarioResult<ImageData> capture() {
    // Callers get an exception here, not a rejected result.
    throw new UnsupportedOperationException("Pro can't capture frame");
  }

  /**
   * Returns true even when no tool is set, so this view consumes the whole gesture stream and the
   * parent's onTouchEvent is not called for it.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (tool != null) {
      tool.handleTouch(event);
    }
    return true;
  }

  @Override
  protected void addParticipantVideo(VideoTrack vt) {
    // remoteView is assigned only in prepareLocalVideo and is null before that; the refresh lays
    // out the newly attached track.
    vt.addRenderer(remoteView);
    forceLayoutRefresh();
  }

  @Override
  protected void removeParticipantVideo(VideoTrack vt) {
    vt.removeRenderer(remoteView);
  }

  @Override
  public LanvarioViroView getLanvarioViroView() {
    throw new LanvarioRuntimeException("Pro Job View does not have a Viro View");
  }

  private VideoRenderer.Listener videoViewListener() {
    return new VideoRenderer.Listener() {
      @Override
      public void onFirstFrame() {
        // The first remote frame sends an event with an empty payload and resolves the inherited
        // remoteVideoDeferred.
        sendEvent("VIDEO_DATA_RECEIVED", "");
        remoteVideoDeferred.resolve(true);
      }

      @Override
      public void onFrameDimensionsChanged(int width, int height, int rotation) {
        Log.i("Lanvario", "Frame dimensions changed: " + width + ", " + height + ", " + rotation);
        // Lays out again after a size or rotation change so the aspect-fill view matches the new
        // frame.
        forceLayoutRefresh();
      }
    };
  }
}
