/*
 * Holds the laser sizes in dp with their pixel equivalents, and the drawable used for the laser
 * image. Each dp setter converts and rounds to pixels at once, so the px getters only return
 * stored values. The one-argument constructor uses resource id 0, and both constructors start from
 * an 80 dp image and an 8 dp dot radius.
 */
package com.github.lanvario.job.tool;

import android.content.Context;
import android.support.annotation.DrawableRes;

import com.github.lanvario.job.util.DisplayUtil;

public class LaserConfig {
  public static final int DEFAULT_LASER_IMAGE_DP = 80;
  public static final int DEFAULT_LASER_DOT_RADIUS_DP = 8;

  private final Context context;

  @DrawableRes
  private int laserImageResourceId;

  private int imageDp;
  private int dotRadiusDp;
  private int imagePx;
  private int dotRadiusPx;

  public LaserConfig(Context context) {
    this(context, 0);
  }

  public LaserConfig(Context context, @DrawableRes int laserImageResourceId) {
    this.context = context;
    this.laserImageResourceId = laserImageResourceId;
    this.setImageDp(DEFAULT_LASER_IMAGE_DP);
    this.setDotRadiusDp(DEFAULT_LASER_DOT_RADIUS_DP);
  }

  @DrawableRes
  public int getLaserImageResourceId() {
    return laserImageResourceId;
  }

  public void setLaserImageResourceId(@DrawableRes int laserImageResourceId) {
    this.laserImageResourceId = laserImageResourceId;
  }

  public int getImageDp() {
    return imageDp;
  }

  public void setImageDp(int imageDp) {
    this.imageDp = imageDp;
    imagePx = Math.round(DisplayUtil.convertDpToPixel(imageDp, context));
  }

  public int getImagePx() {
    return imagePx;
  }

  public int getDotRadiusDp() {
    return dotRadiusDp;
  }

  public void setDotRadiusDp(int dotRadiusDp) {
    this.dotRadiusDp = dotRadiusDp;
    // Math.round gives the nearest whole pixel, so a converted 10.5 becomes 11.
    dotRadiusPx = Math.round(DisplayUtil.convertDpToPixel(dotRadiusDp, context));
  }

  public int getDotRadiusPx() {
    return dotRadiusPx;
  }
}
