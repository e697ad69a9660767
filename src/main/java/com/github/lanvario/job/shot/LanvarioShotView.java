/*
 * Shows a captured still image as a background with an AR scene view layered above it, and can
 * flatten both into one saved image. setImageUrl rebuilds the background ImageView, loads it
 * through Glide and attaches the scene view once; the scene view's setup listener then applies the
 * tool chosen through setTool. convertToImage asks the scene view to render its bitmap, draws that
 * over the background's bitmap, writes the result to the device and resolves with the file and the
 * scene's AR elements. The audio, video, sync and room methods of the base job view resolve true
 * at once and do no work.
 */
package com.github.lanvario.job.shot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.LanvarioJobDelegate;
import com.github.lanvario.job.LanvarioJobError;
import com.github.lanvario.job.LanvarioResult;
import com.github.lanvario.job.model.ImageData;
import com.github.lanvario.job.tool.ToolHandlers;
import com.github.lanvario.job.util.ImageUtils;
import com.github.lanvario.job.viro.LanvarioViroSceneView;
import com.github.lanvario.job.viro.LanvarioViroView;
import com.twilio.video.VideoCodec;
import com.twilio.video.VideoTrack;
import com.viro.core.Scene;

import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LanvarioShotView extends BaseJobView {
  /**
   * Error code used to reject convertToImage when the flattened bitmap could not be written to a
   * file.
   */
  private static final int SNAPSHOT_WRITE_ERROR_CODE = 600;

  /**
   * Address of the still image; set by setImageUrl and read by the Glide load in
   * setupLanvarioShot.
   */
  private String imageUrl;
  /**
   * Tool name last given to setTool, kept so it can be applied again when scene setup finishes.
   */
  private String currentTool;

  /**
   * Scene view created in init; destroy sets it to null.
   */
  private LanvarioViroSceneView lanvarioShotViroView;
  /**
   * Current background view; replaced by each setupLanvarioShot call and read by
   * getBitmapFromBackgroundImage when flattening.
   */
  private ImageView backgroundImage;

  public LanvarioShotView(Context context, LanvarioJobDelegate delegate) {
    super(context, false, delegate);
    init(context);
  }

  public LanvarioShotView(Context context, AttributeSet attrs, LanvarioJobDelegate delegate) {
    super(context, attrs, false, delegate);
    init(context);
  }

  public LanvarioShotView(Context context, AttributeSet attrs, int defStyleAttr, LanvarioJobDelegate delegate) {
    super(context, attrs, defStyleAttr, false, delegate);
    init(context);
  }

  /**
   * Creates the scene view and registers a setup listener that calls applyLanvarioTool; the scene
   * view is not put in the layout here, setupLanvarioShot adds it.
   */
  private void init(Context context) {
    lanvarioShotViroView = new LanvarioViroSceneView(context);
    lanvarioShotViroView.setSceneSetupListener(new Runnable() {
      @Override
      public void run() {
        applyLanvarioTool();
      }
    });
  }

  // BaseJobView Implementation

  @Override
  public LanvarioResult<Boolean> prepareLocalAudio() {
    // Resolves true at once; like the other preparation and connection methods below, nothing is
    // set up for this view.
    return LanvarioResult.resolveWith(true);
  }

  @Override
  public LanvarioResult<Boolean> prepareLocalVideo() {
    return LanvarioResult.resolveWith(true);
  }

  @Override
  public LanvarioResult<Boolean> connectToSync(String syncName, String token) {
    return LanvarioResult.resolveWith(true);
  }

  @Override
  public LanvarioResult<Boolean> connectToRoom(String roomName, String token, List<VideoCodec> preferredVideoCodecs) {
    return LanvarioResult.resolveWith(true);
  }


  @Override
  public LanvarioResult<Boolean> confirmAudioConnection() {
    return LanvarioResult.resolveWith(true);
  }

  @Override
  public LanvarioResult<Boolean> confirmVideoConnection() {
    return LanvarioResult.resolveWith(true);
  }

  /**
   * Participant video tracks are ignored; both add and remove have empty bodies.
   */
  @Override
  protected void addParticipantVideo(VideoTrack videoTrack) {

  }

  @Override
  protected void removeParticipantVideo(VideoTrack videoTrack) {

  }

  @Override
  public LanvarioResult<Boolean> manipulateScene(Map<String, Object> sceneData) {
    // no-op
    return LanvarioResult.resolveWith(true);
  }

  /**
   * Incoming events are dropped without any effect.
   */
  @Override
  protected void handleEvent(String event, String data) {
  }

  @Override
  public LanvarioResult<ImageData> capture() {
    // Returns a result already resolved with null rather than an image; convertToImage is the
    // method that produces a flattened image.
    return LanvarioResult.<ImageData>resolveWith(null);
  }

  public void setTool(String name) {
    // Stored first so that, if the scene is not set up yet, the name is still there when the setup
    // listener calls applyLanvarioTool.
    currentTool = name;
    applyLanvarioTool();
  }

  @Override
  public void onTextSelected(String textId) {
    // Forwards with this view's id so the delegate receives which job view the selection came
    // from.
    delegate.onTextSelected(getId(), textId);
  }

  @Override
  public void onImageLoaded() {
    delegate.onImageLoaded(getId());
  }

  public void addText(String textId) {
    lanvarioShotViroView.addText(textId, this);
  }

  public void deleteText() {
    lanvarioShotViroView.deleteText();
  }

  public void updateText(String text) {
    lanvarioShotViroView.updateText(text);
  }

  public void setFeaturePointVisibility(boolean visibility) {
    lanvarioShotViroView.setFeaturePointVisibility(visibility);
  }

  // LanvarioShotView Implementation

  public void setImageUrl(final String imageUrl) {
    // Store the URL before setupLanvarioShot, because the Glide load reads this field.
    this.imageUrl = imageUrl;
    // Setup runs first, which also attaches the scene view to this layout if it has no parent,
    // before the scene view is given the same URL.
    setupLanvarioShot();
    lanvarioShotViroView.receiveLanvarioShotImage(imageUrl);
  }

  public void setCameraTransform(float[] cameraTransformFloatArray) {
    lanvarioShotViroView.receiveLanvarioShotCameraTransform(cameraTransformFloatArray);
  }

  public void setFeaturePoints(List<String> featurePoints) {
    lanvarioShotViroView.receiveLanvarioShotFeaturePoints(featurePoints);
  }

  public void setARElements(List<Bundle> receivedARElements) {
    lanvarioShotViroView.receiveARElements(receivedARElements, this);
  }

  public LanvarioResult<Boolean> clear() {
    // Clears the scene view's content and resolves true at once; the background image is left in
    // place.
    lanvarioShotViroView.clear();
    return LanvarioResult.resolveWith(true);
  }

  /**
   * A failure from the scene render is passed through unchanged; a null path from saveFileToDevice
   * rejects with code 600.
   */
  public LanvarioResult<ImageData> convertToImage() {
    final LanvarioResult<ImageData> flattenedImageDeferred = new LanvarioResult<>();
    // AR elements are read when the call is made, not when the asynchronous render finishes.
    final List<Bundle> arElements = lanvarioShotViroView.getARElements();
    getFlattenedImage().done(new DoneCallback<Bitmap>() {
      @Override
      public void onDone(Bitmap result) {
        String savedFile = ImageUtils.saveFileToDevice(result, getContext());
        if (savedFile != null) {
          ImageData updatedImageData = ImageData.forARImageUpdated(savedFile, arElements);
          flattenedImageDeferred.resolve(updatedImageData);
        } else {
          flattenedImageDeferred.reject(new LanvarioJobError(SNAPSHOT_WRITE_ERROR_CODE, "Could not write jpeg to file"));
        }
      }
    }).fail(new FailCallback<LanvarioJobError>() {
      @Override
      public void onFail(LanvarioJobError result) {
        flattenedImageDeferred.reject(result);
      }
    });
    return flattenedImageDeferred;
  }

  /**
   * Waits for the scene view's render of the scene, then draws that bitmap over the background's
   * bitmap; render rejections are passed on unchanged.
   */
  private LanvarioResult<Bitmap> getFlattenedImage() {
    final LanvarioResult<Bitmap> imageDeferred = new LanvarioResult<>();
    lanvarioShotViroView.convertSceneToLanvarioShot().done(new DoneCallback<Bitmap>() {
      @Override
      public void onDone(Bitmap result) {
        Bitmap backgroundImage = getBitmapFromBackgroundImage();
        // The background is the base, so the output takes its width, height and config, and the
        // rendered scene is drawn over it from the top-left corner.
        Bitmap combinedImage = combineImages(backgroundImage, result);
        imageDeferred.resolve(combinedImage);
      }
    }).fail(new FailCallback<LanvarioJobError>() {
      @Override
      public void onFail(LanvarioJobError result) {
        imageDeferred.reject(result);
      }
    });
    return imageDeferred;
  }

  @Override
  public LanvarioResult<Boolean> destroy() {
    // The null check lets destroy be called more than once; only the first call destroys the scene
    // view.
    if (lanvarioShotViroView != null) {
      lanvarioShotViroView.destroy();
      lanvarioShotViroView = null;
    }

    // Removes the background, the scene view and any other children from this layout.
    removeAllViews();
    return LanvarioResult.resolveWith(true);
  }

  @Override
  public LanvarioViroView getLanvarioViroView() {
    // Returns null once destroy has run.
    return lanvarioShotViroView;
  }

  public Scene getScene() {
    return lanvarioShotViroView.getScene();
  }

  /**
   * Builds the background for the current imageUrl and makes sure the scene view sits above it.
   */
  private void setupLanvarioShot() {
    // A new background ImageView is built on every call, and replaces the one before it.
    removeView(backgroundImage);
    backgroundImage = new ImageView(getContext());
    // Fills this view at offset 0,0 with CENTER_CROP, so the image covers the whole area and may
    // be cut at the edges.
    backgroundImage.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    Glide.with(getContext())
        .load(imageUrl)
        .listener(new RequestListener<String, GlideDrawable>() {
          @Override
          public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            // Returning false leaves the failure to Glide's usual handling; onImageLoaded is not
            // sent.
            return false;
          }

          @Override
          public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
            // The image is set first, so that onImageLoaded is sent once it is shown.
            target.onResourceReady(resource, null);
            onImageLoaded();
            // Returning true tells Glide the resource was already handled, which is why
            // target.onResourceReady is called by hand above.
            return true;
          }
        })
        .into(backgroundImage);

    // The background goes beneath the scene view, which is added once and draws on top of it.
    addView(backgroundImage, 0);
    // On a later setImageUrl the scene view already has a parent, so it is not added again and
    // only the background is swapped.
    if (lanvarioShotViroView.provideView().getParent() == null) {
      addView(lanvarioShotViroView.provideView(), new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
    }
  }

  private Bitmap getBitmapFromBackgroundImage() {
    // Reads the bitmap Glide placed into the current background view.
    GlideBitmapDrawable image = (GlideBitmapDrawable) backgroundImage.getDrawable();
    return image.getBitmap();
  }

  /**
   * Both bitmaps are drawn with an identity matrix from the top-left, so a larger overlay is cut
   * to the base's size: a 1080x1920 base with a 1080x2000 overlay gives 1080x1920 without the
   * overlay's bottom 80 rows.
   */
  private Bitmap combineImages(Bitmap base, Bitmap overlay) {
    Matrix matrix = new Matrix();
    Bitmap combined = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
    Canvas canvas = new Canvas(combined);
    canvas.drawBitmap(base, matrix, null);
    canvas.drawBitmap(overlay, matrix, null);
    return combined;
  }

  /**
   * Called both from setTool and from the setup listener, so the tool is applied by whichever of
   * the two happens last.
   */
  private void applyLanvarioTool() {
    // Until scene setup is done, the requested tool is kept; setup then applies it.
    if (lanvarioShotViroView.getSceneSetupStatus()) {
      // A new handler is built from the name on every call, even when the same name is set again.
      lanvarioShotViroView.useTool(ToolHandlers.create(currentTool, this, getContext()));
    }
  }
}
