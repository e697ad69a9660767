package com.github.lanvario.job;

/**
 * Receives a job view through its LanvarioJobViewApi.
 */
public interface LanvarioJobViewHandler {
  void handle(LanvarioJobViewApi view);
}
