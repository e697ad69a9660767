/*
 * Outbound callbacks for job views: errors, status payloads, recording sessions and recording
 * URIs, selected text, image loads, stats and log lines, each keyed by an element or view id; it
 * also supplies the current Activity.
 */
package com.github.lanvario.job;

import android.app.Activity;

import java.util.Map;

public interface LanvarioJobDelegate {
  void sendErrorMessage(int elementId, String message);
  void sendLanvarioStatusChange(int elementId, Map<String, Object> payload);
  void sendRecordSession(int elementId, RecordSession session);
  void sendRecordingUri(int elementId, String recordingUri);
  Activity getCurrentActivity();
  void onTextSelected(int elementId, String selectedText);
  void onImageLoaded(int viewId);
  void sendStats(int viewId, Map<String, Object> stats);

  void sendLogMessage(int viewId, String message);
}
