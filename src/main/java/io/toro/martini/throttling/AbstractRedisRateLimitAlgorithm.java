package io.toro.martini.throttling;

import io.lettuce.core.RedisNoScriptException;
import io.lettuce.core.api.reactive.RedisReactiveCommands;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Predicate;

import reactor.core.publisher.Mono;

/**
 * Base implementation for the Redis rate limit algorithm implementations.
 */
abstract class AbstractRedisRateLimitAlgorithm implements RateLimitAlgorithm {
    private static final Duration BLOCK_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Matches the error Redis raises when the requested script SHA1 is not loaded.
     */
    protected static final Predicate<Throwable> NO_SCRIPT_EXCEPTION_PREDICATE = t -> t instanceof RedisNoScriptException;

    private final RedisReactiveCommands<String, String> reactiveCommand;

    private final String uniqueId;

    /**
     * Constructor that contains the base settings for the implementation.
     * @param builder The builder containing the build settings.
     */
    protected AbstractRedisRateLimitAlgorithm(Builder builder) {
        if (builder.uniqueId == null || builder.uniqueId.trim().length() == 0) {
            throw new IllegalArgumentException("Unique ID is null or empty");
        }
        this.reactiveCommand = Objects.requireNonNull(builder.reactiveCommand, "reactiveCommand is null");
        this.uniqueId = builder.uniqueId;
    }

    /**
     * Returns a value from the given {@link Mono} while forcing a timeout on the given value.
     * @param mono The mono to stream a value from.
     * @param <R> The type of return result.
     * @return The return value from the given {@link Mono}
     * @throws IllegalStateException If the timeout limit has been exceeded.
     */
    protected <R> R throwOnTimeout(Mono<R> mono) {
        return mono.block(BLOCK_TIMEOUT);
    }

    /**
     * Returns the reactive Redis command object for use.
     * @return The reactive Redis command object for use.
     */
    protected final RedisReactiveCommands<String, String> getReactiveCommand() {
        return reactiveCommand;
    }

    /**
     * Returns the unique ID of the current rate limit/throttling rule.
     * @return The unique ID of the current rate limit/throttling rule.
     */
    protected final String getUniqueId() {
        return uniqueId;
    }

    /**
     * Builder settings for the immutable implementations of the {@link RateLimitAlgorithm} for Redis.
     * @param <T> The class type of the child builders.
     */
    protected static abstract class Builder<T extends Builder<T>> {

        private final String uniqueId;

        private final RedisReactiveCommands<String, String> reactiveCommand;

        /**
         * Constructor that takes the Redis configuration settings.
         * @param uniqueId The unique ID of the rate limit/throttling rule to apply this configuration on.
         * @param reactiveCommand The reactive command object.
         */
        protected Builder(String uniqueId, RedisReactiveCommands<String, String> reactiveCommand) {
            this.uniqueId = uniqueId;
            this.reactiveCommand = reactiveCommand;
        }

        /**
         * Returns the instance of the builder.
         * @return The instance of the builder.
         */
        protected abstract T self();

        /**
         * Builds the immutable implementation of the {@link RateLimitAlgorithm}.
         * @return The built immutable implementation of the {@link RateLimitAlgorithm}.
         */
        public abstract AbstractRedisRateLimitAlgorithm build();

    }
}
