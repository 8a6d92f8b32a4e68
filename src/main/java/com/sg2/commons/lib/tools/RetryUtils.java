package com.sg2.commons.lib.tools;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a task up to maxAttempts times in all, waiting initialDelay before the second attempt and
 * twice as long before each next one; the last failure is thrown.
 */
public final class RetryUtils {
    private static final Logger logger = LoggerFactory.getLogger(RetryUtils.class);

    private RetryUtils() {
    }

    public static <T> T retryWithBackoff(Callable<T> task, int maxAttempts, long initialDelay, TimeUnit unit) throws Exception {
        long delay = unit.toMillis(initialDelay);
        // A maxAttempts of 1 or less still makes exactly one attempt.
        for (int attempt = 1; ; attempt++) {
            try {
                return task.call();
            } catch (Exception e) {
                if (attempt >= maxAttempts) {
                    throw e;
                }
                logger.warn("Attempt {} of {} failed, retrying in {} ms: {}", attempt, maxAttempts, delay, e.getMessage());
                // An interrupt during the wait ends the retries with an InterruptedException.
                Thread.sleep(delay);
                // The delay doubles: an initialDelay of 1 s with 4 attempts waits 1, 2 and 4 s.
                delay *= 2;
            }
        }
    }
}
