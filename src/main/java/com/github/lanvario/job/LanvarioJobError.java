/*
 * Immutable error value with an integer code, a message and an optional Throwable, built directly
 * or from a Twilio Sync ErrorInfo or a Twilio Video TwilioException.
 */
package com.github.lanvario.job;

import com.twilio.sync.ErrorInfo;
import com.twilio.video.TwilioException;

/**
 * Error carried by a rejected LanvarioResult: a code, a message and an optional cause.
 */
public class LanvarioJobError {
  private final int code;

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  private final String message;

  private final Throwable error;

  public Throwable getError() {
    return error;
  }

  public LanvarioJobError(int code, String message) {
    this(code, message, null);
  }

  public LanvarioJobError(int code, String message, Throwable error) {
    this.code = code;
    this.message = message;
    this.error = error;
  }

  /**
   * Code and message come from the Sync error; no Throwable is kept, so getError() returns null.
   */
  public LanvarioJobError(ErrorInfo error) {
    this(error.getCode(), error.getMessage(), null);
  }

  public LanvarioJobError(TwilioException error) {
    // Uses the exception's explanation as the message, falls back to getMessage() when the
    // explanation is null, and keeps the exception as the cause.
    this(error.getCode(), error.getExplanation() != null ? error.getExplanation() : error.getMessage(), error);
  }
}
