package com.github.lanvario.job.offline;

/**
 * An object that knows how to provide video for consumers to consume.
 *
 * @param <P> The type of a payload needed to consume the video produced by the producer.
 */
public interface VideoProvider<P> {
    /**
     * Add a consumer to the set of consumers this provider will supply with video
     */
    void registerConsumer(VideoConsumer<P> consumer);
    /**
     * Releases the payload, so registered consumers must be finished with it first.
     */
    void destroy();

    /**
     * Notify all consumers that producing has begun and that they should start consuming now.
     */
    void beginProviding();
    /**
     * Shown implementations throw ProviderConsumerException when there is no payload to provide.
     */
    void ensurePrepared();
}
