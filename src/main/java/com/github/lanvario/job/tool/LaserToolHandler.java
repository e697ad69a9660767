/*
 * Draws a laser image and dot that follow the finger and sends the positions through the job
 * view's sendEvent as LASER_MOVE, then LASER_HIDE after the finger lifts. A touch down builds or
 * reshows the laser view, moves shift it, and each position is queued as a percentage string. A
 * move sends the queue as one "|"-joined event only when more than 250 ms have passed since the
 * last move-triggered send, and touch up sends whatever remains. The shared Handler carries the
 * delayed hide, which the next touch down cancels.
 */
package com.github.lanvario.job.tool;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.github.lanvario.job.ProJobViewApi;
import com.github.lanvario.job.util.CircleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LaserToolHandler implements ToolHandler {
  public static final String TAG = "LaserToolHandler";

  private static final int INITIAL_QUEUE_SIZE = 16;
  private static final int EVENT_THROTTLE_MS = 250;
  private static final int HIDE_LASER_DELAY_MS = 500;

  private ProJobViewApi jobView;

  /**
   * Positions waiting to be sent; replaced with a fresh list after each flush.
   */
  private List<String> queuedTouches;
  /**
   * Time of the last move-triggered flush; flushes from touch up do not update it.
   */
  private long lastEventTime = 0;
  private AbsoluteLayout laser;

  private Handler handler = new Handler();

  public LaserToolHandler(ProJobViewApi jobView, Context context) {
    this.jobView = jobView;
    queuedTouches = new ArrayList<>(INITIAL_QUEUE_SIZE);
  }

  @Override
  public void destroy() {
    if (laser != null) {
      jobView.removeView(laser);
      laser = null;
    }
    // With jobView null, a hide callback still pending skips sending LASER_HIDE.
    jobView = null;
  }

  @Override
  public void handleTouch(MotionEvent event) {
    // Actions other than down, move and up, such as ACTION_CANCEL, are ignored.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchesBegan(event);
        break;
      case MotionEvent.ACTION_MOVE:
        touchesMoved(event);
        break;
      case MotionEvent.ACTION_UP:
        touchesEnded(event);
        break;
    }
  }

  private void touchesBegan(MotionEvent event) {
    showLaser();
    updateLaserTouch(event);
  }

  private void touchesMoved(MotionEvent event) {
    updateLaserTouch(event);
  }

  private void touchesEnded(MotionEvent event) {
    // Nothing is hidden or sent if no laser was ever shown.
    if (laser == null) {
      return;
    }

    laser.setVisibility(View.INVISIBLE);

    flushQueuedTouches();

    // LASER_HIDE is sent 500 ms later unless a touch down removes this callback first in
    // showLaser.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (jobView != null) {
          jobView.sendEvent("LASER_HIDE", "");
        }
      }
    }, HIDE_LASER_DELAY_MS);
  }

  @Override
  public void clear() {

  }

  private void showLaser() {
    // Cancels a pending LASER_HIDE from the last touch up, so a quick second touch does not have
    // it sent.
    handler.removeCallbacksAndMessages(null);
    if (laser == null) {
      LaserConfig laserConfig = jobView.getLaserConfig();

      int imageSize = laserConfig.getImagePx();
      int radius = laserConfig.getDotRadiusPx();

      Context context = jobView.getContext();
      laser = new AbsoluteLayout(context);

      ImageView red = new ImageView(context);
      red.setImageResource(laserConfig.getLaserImageResourceId());
      red.setAdjustViewBounds(true);
      red.setScaleType(ImageView.ScaleType.FIT_XY);

      CircleView dot = new CircleView(context);

      laser.addView(red, new AbsoluteLayout.LayoutParams(imageSize, imageSize, radius, radius));
      laser.addView(dot, new AbsoluteLayout.LayoutParams(radius * 2, radius * 2, 0, 0));
      // The container is the image size plus one radius; the dot sits at 0,0 and the image is
      // offset by the radius, so the image's top-left corner lies on the dot's centre.
      jobView.addView(laser, new AbsoluteLayout.LayoutParams(imageSize + radius, imageSize + radius, 0, 0));
      jobView.forceLayoutRefresh();
    } else {
      laser.setVisibility(View.VISIBLE);
    }
  }

  private void updateLaserTouch(MotionEvent event) {
    if (laser == null) {
      return;
    }

    LaserConfig laserConfig = jobView.getLaserConfig();
    int imageSize = laserConfig.getImagePx();
    int radius = laserConfig.getDotRadiusPx();

    // Offset the laser's absolute x,y location by the image size and the dot radius
    float updatedX = event.getX() - imageSize;
    float updatedY = event.getY() - imageSize;

    // With the extra radius shift, the dot's centre lands at the touch point minus imageSize on
    // each axis, up and left of the finger.
    laser.setX(updatedX - radius);
    laser.setY(updatedY - radius);

    int parentWidth = jobView.getWidth();
    int parentHeight = jobView.getHeight();

    // Percent of the job view kept to two decimals: updatedX 150 in a 1000 px wide view gives
    // 1500, which rounds and divides by 100 to 15.0, sent as "15.0%".
    double percentWidth = (double) (updatedX / parentWidth) * 100 * 100;
    percentWidth = Math.round(percentWidth);
    percentWidth = percentWidth / 100;

    double percentHeight = (double) (updatedY / parentHeight) * 100 * 100;
    percentHeight = Math.round(percentHeight);
    percentHeight = percentHeight / 100;

    String percentString = percentWidth + "%" + "," + percentHeight + "%";
    queuedTouches.add(percentString);

    long currTime = (new Date()).getTime();
    if (currTime - lastEventTime > EVENT_THROTTLE_MS) {
      lastEventTime = currTime;
      flushQueuedTouches();
    }
  }

  private void flushQueuedTouches() {
    if (queuedTouches.size() > 0) {
      String touchStr = StringUtils.join(queuedTouches, "|");
      jobView.sendEvent("LASER_MOVE", touchStr);
      queuedTouches = new ArrayList<>(INITIAL_QUEUE_SIZE);
    }
  }
}
