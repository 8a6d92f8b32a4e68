package com.sg.uploader.daemon.server;

import java.util.Map;

/**
 * Where a task sends its messages, each under a topic.
 */
public interface Session {
    void produce(String topic, Object message);

    void produceError(String topic, Exception e);

    /**
     * Variant of produceError that also carries a map of context values.
     */
    void produceError(String topic, Exception e, Map<String, Object> context);
}
