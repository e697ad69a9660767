/*
 * Narrow host interface exposing context, size, event sending, layout refresh, adding and removing
 * children, and the laser config; ProJobView passes itself as this type to ToolHandlers.create.
 */
package com.github.lanvario.job;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.github.lanvario.job.tool.LaserConfig;

public interface ProJobViewApi {
  Context getContext();
  int getWidth();
  int getHeight();
  void sendEvent(String name, String data);
  void forceLayoutRefresh();
  void addView(View view, ViewGroup.LayoutParams params);
  void removeView(View view);

  LaserConfig getLaserConfig();
}
