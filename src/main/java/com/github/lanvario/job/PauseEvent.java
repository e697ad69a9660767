package com.github.lanvario.job;

import java.util.Date;

/**
 * One pause within a RecordSession, from the pause to the resume that ended it.
 */
public class PauseEvent {
  private Date start;
  private Date end;

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public Date getEnd() {
    return end;
  }

  public void setEnd(Date end) {
    this.end = end;
  }
}
