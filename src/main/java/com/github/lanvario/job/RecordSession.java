/*
 * Timeline of one recording: start and end times, output file, and finished pause intervals. pause
 * stores a pending start time. resume turns that into a PauseEvent that ends now and clears it, so
 * a resume with no pause before it adds nothing. A pause still pending at stop is not recorded.
 */
package com.github.lanvario.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordSession {

  private String mOutputFile;
  private Date mStart;
  private Date mEnd;
  private List<PauseEvent> mPauseEvents;
  private Date mPauseStart;

  public RecordSession() {
    mPauseEvents = new ArrayList<>();
  }

  /**
   * Complete only after start, stop and setOutputFile have all run; an unstarted or still-running
   * session is incomplete.
   */
  public boolean isComplete() {
    return mStart != null && mEnd != null && mOutputFile != null;
  }

  public void start() {
    mStart = new Date();
  }

  public void stop() {
    mEnd = new Date();
  }

  /**
   * A second pause before resume overwrites the pending start time, so only the latest one is
   * kept.
   */
  public void pause() {
    mPauseStart = new Date();
  }

  public void resume() {
    if (mPauseStart != null) {
      PauseEvent pauseEvent = new PauseEvent();
      pauseEvent.setStart(mPauseStart);
      pauseEvent.setEnd(new Date());
      mPauseEvents.add(pauseEvent);
      mPauseStart = null;
    }
  }

  public void setOutputFile(String filename) {
    mOutputFile = filename;
  }

  public String getOutputFile() {
    return mOutputFile;
  }

  public Date getStart() {
    return mStart;
  }

  public Date getEnd() {
    return mEnd;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List<PauseEvent> getPauseEvents() {
    return mPauseEvents;
  }

}
