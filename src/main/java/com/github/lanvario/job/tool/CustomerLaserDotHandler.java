package com.github.lanvario.job.tool;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.github.lanvario.job.BaseJobView;
import com.github.lanvario.job.util.CircleView;

import java.util.ArrayList;
import java.util.List;

/**
 * - Moves a dot in the given view when notified of laser moves by the sender
 *
 * - Hides the dot when notified of laser hide by the sender
 */
public class CustomerLaserDotHandler {
  private static final int EVENT_THROTTLE_MS = 250;

  private BaseJobView parent;
  private final Context context;

  private CircleView dot;
  private Handler laserHandler = new Handler();
  private final LaserConfig laserConfig;
  private boolean hidLaser;

  public CustomerLaserDotHandler(Context context) {
    this.context = context;
    laserConfig = new LaserConfig(context);
  }

  public void initialize(BaseJobView view) {
    dot = new CircleView(context);
    dot.setVisibility(View.INVISIBLE);

    int dotSize = laserConfig.getDotRadiusPx() * 2;
    view.addView(dot, new AbsoluteLayout.LayoutParams(dotSize, dotSize, 15, 15));

    // The parent's size is read at each move, so a view not laid out yet still shows the dot
    // once it is.
    parent = view;
  }

  public void handleLaserMove(String args) {
    // Input looks like "x,y|x,y", where each value is pixels or a percent such as "12.5%". Limit
    // -1 keeps empty trailing tokens, so a trailing "|" fails the pair check and drops the whole
    // message.
    String[] touches = args.split("\\|", -1);
    List<Runnable> viewMutations = new ArrayList<>(touches.length);

    for (String str : touches) {
      String[] pair = str.split(",", 2);
      if (pair.length != 2) {
        // An invalid touch point was sent
        // Return and leave current dot.

        return;
      }

      final float x = parseValue(pair[0], parent.getWidth());
      final float y = parseValue(pair[1], parent.getHeight());
      // Unparseable values come back as -1. Those, and points at 0 or below, are skipped.
      if (!(x > 0 && y > 0)) {
        continue;
      }

      viewMutations.add(new Runnable() {
        @Override
        public void run() {
          if (hidLaser) {
            // Bail out if the laser has been hidden
            // We don't want to unhide it if it's been hidden
            return;
          }

          int radiusPx = laserConfig.getDotRadiusPx();
          dot.setX(x - radiusPx);
          dot.setY(y - radiusPx);

          if (dot.getVisibility() == View.INVISIBLE) {
            dot.setVisibility(View.VISIBLE);
          }
        }
      });
    }

    // Cleared before posting so the queued moves show the dot; a hide arriving later still stops
    // the moves that have not run yet.
    hidLaser = false;

    // Integer division spreads points over the throttle window: 4 points give 250/4 = 62, posted
    // at 0, 62, 124 and 186 ms.
    long interval = 0;
    if (viewMutations.size() > 0) {
      // Space out updates to not exceed EVENT_THROTTLE_MS
      interval = EVENT_THROTTLE_MS / viewMutations.size();
    }
    for (int i = 0; i < viewMutations.size(); i++) {
      laserHandler.postDelayed(viewMutations.get(i), i * interval);
    }
  }

  public void handleLaserHide() {
    dot.setVisibility(View.INVISIBLE);
    hidLaser = true;
  }

  private float parseValue(String raw, float parentSize) {
    int index = raw.indexOf('%');
    if (index == -1) {
      try {
        return Float.parseFloat(raw);
      } catch (Exception e) {
        return -1;
      }
    }

    String percent;
    percent = raw.substring(0, index);
    try {
      // Example: "50%" with a parent size of 1080 gives 540.
      return (Float.parseFloat(percent) / 100f) * parentSize;
    } catch (Exception e) {
      return -1;
    }
  }
}
