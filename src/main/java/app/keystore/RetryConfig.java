/*
 * Immutable retry settings: minimum delay, timeout, maximum retries and a time unit. Instances
 * come only from RetryConfigBuilder, because the constructor is private. A builder starts from
 * fixed defaults, and chained setters change single values before build copies them into a new
 * object.
 */
package app.keystore;

import java.util.concurrent.TimeUnit;

public final class RetryConfig {
    private final int minDelay;

    private final int timeout;

    private final int maxRetries;

    private final TimeUnit timeUnit;

    private RetryConfig(int minDelay, int timeout, int maxRetries, TimeUnit timeUnit) {
        this.minDelay = minDelay;
        this.timeout = timeout;
        this.maxRetries = maxRetries;
        this.timeUnit = timeUnit;
    }

    /**
     * Same as a fresh builder with nothing set: minDelay 2, timeout 3000, maxRetries 3,
     * MILLISECONDS.
     */
    public static RetryConfig createDefault() {
        return new RetryConfigBuilder().build();
    }

    public int getMinDelay() {
        return this.minDelay;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public TimeUnit getTimeUnit() {
        return this.timeUnit;
    }

    public static final class RetryConfigBuilder {
        private static final int DEFAULT_MAX_RETRIES = 3;

        private static final int DEFAULT_MIN_DELAY = 2;

        private static final int DEFAULT_TIMEOUT = 3000;

        private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

        private int minDelay = DEFAULT_MIN_DELAY;

        private int timeout = DEFAULT_TIMEOUT;

        private int maxRetries = DEFAULT_MAX_RETRIES;

        private TimeUnit timeUnit = DEFAULT_TIME_UNIT;

        /**
         * Copies the current builder values into a new instance, so one builder can go on being
         * changed and built again without affecting earlier results.
         */
        public RetryConfig build() {
            return new RetryConfig(this.minDelay, this.timeout, this.maxRetries, this.timeUnit);
        }

        /**
         * Setters store values as given, with no range or null check, and return the builder for
         * chaining.
         */
        public RetryConfigBuilder setMinDelay(int minDelay) {
            this.minDelay = minDelay;
            return this;
        }

        public RetryConfigBuilder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public RetryConfigBuilder setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public RetryConfigBuilder setTimeUnit(TimeUnit timeUnit) {
            this.timeUnit = timeUnit;
            return this;
        }
    }
}
