/*
 * Single-method callback that receives a payload of type T.
 */
package com.github.lanvario.job.offline;

public interface LanvarioConsumer<T> {
    void consume(T payload);
}
