/*
 * Generic single-method callback that receives a view of type V.
 */
package com.github.lanvario.job;

public interface LanvarioViewHandler<V> {
  void handle(V view);
}
