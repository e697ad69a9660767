package com.github.lanvario.job.offline;

/**
 * An object that consumes video (either into a file, or by rendering it to a view)
 *
 * @param <C> The type of the payload needed to provide the video
 */
public interface VideoConsumer<C> {
    /**
     * Expected order: consume, ensurePrepared, beginConsuming, stopConsuming, destroy.
     */
    void consume(C payload);
    void beginConsuming();
    void stopConsuming();
    void destroy();
    void ensurePrepared();
}
