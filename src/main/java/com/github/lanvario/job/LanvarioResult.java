/*
 * Deferred result whose failure type is LanvarioJobError; resolveWith gives back an instance that
 * is already resolved.
 */
package com.github.lanvario.job;

import org.jdeferred.impl.DeferredObject;

public class LanvarioResult<T> extends DeferredObject<T, LanvarioJobError, Object> {
  public static <S> LanvarioResult<S> resolveWith(S value) {
    // The cast is needed because resolve returns the jdeferred Deferred type, not this subclass.
    return (LanvarioResult<S>) new LanvarioResult<S>().resolve(value);
  }
}
