package com.velsatia.app.utilities.prefetch;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Back-off policies for the prefetch alarm interval.
 */
public class BackOfPolicy {

    public interface Policy {
        /**
         * Returns the interval to use after currentMs. Throws when the policy has stopped, in
         * which case the caller keeps its current interval.
         */
        long nextBackOffMillis(long currentMs) throws IOException;
    }

    /**
     * Doubles the interval on each call, starting at initialInterval and capped at maxInterval
     * per step. Once maxElapsedTime has passed since startTime it stops and throws.
     * Example: initial 6 h, max 2 days: 6 h -> 12 h -> 24 h -> 48 h -> 48 h.
     */
    public static class ExponentialBackOffPolicy implements Policy {

        private static final int MULTIPLIER = 2;

        private final long initialInterval;
        private final long maxInterval;
        private final long maxElapsedTime;
        private final long startTime;

        private ExponentialBackOffPolicy(Builder builder) {
            this.initialInterval = builder.initialInterval;
            this.maxInterval = builder.maxInterval;
            this.maxElapsedTime = builder.maxElapsedTime;
            this.startTime = builder.startTime;
        }

        @Override
        public long nextBackOffMillis(long currentMs) throws IOException {
            if (System.currentTimeMillis() - startTime > maxElapsedTime) {
                throw new IOException("Back-off stopped: more than " + maxElapsedTime + " ms since " + startTime);
            }
            if (currentMs < initialInterval) {
                return Math.min(initialInterval, maxInterval);
            }
            return Math.min(currentMs * MULTIPLIER, maxInterval);
        }

        /**
         * Defaults: 6 h initial interval, 2 days max interval, 3 days max elapsed time, started at
         * the builder's creation.
         */
        public static class Builder {
            private long initialInterval = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
            private long maxInterval = TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS);
            private long maxElapsedTime = TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS);
            private long startTime = System.currentTimeMillis();

            public Builder initialInterval(long initialInterval) {
                this.initialInterval = initialInterval;
                return this;
            }

            public Builder maxInterval(long maxInterval) {
                this.maxInterval = maxInterval;
                return this;
            }

            public Builder maxElapsedTime(long maxElapsedTime) {
                this.maxElapsedTime = maxElapsedTime;
                return this;
            }

            public Builder startTime(long startTime) {
                this.startTime = startTime;
                return this;
            }

            public ExponentialBackOffPolicy build() {
                return new ExponentialBackOffPolicy(this);
            }
        }
    }
}
