package io.toro.martini.throttling;

import java.time.Duration;

/**
 * Thrown when a {@link RateLimitAlgorithm} refuses to hand out tokens.
 */
public class RateLimitException extends RuntimeException {

    private Duration tryAgainInstant;

    /**
     * Constructor that takes the reason of the refusal.
     * @param message The reason of the refusal.
     */
    public RateLimitException(String message) {
        super(message);
    }

    /**
     * Returns the time to wait before the tokens are available again.
     * @return The time to wait, or <code>null</code> if it is not known.
     */
    public Duration getTryAgainInstant() {
        return tryAgainInstant;
    }

    /**
     * Sets the time to wait before the tokens are available again.
     * @param tryAgainInstant The time to wait.
     * @return This exception.
     */
    public RateLimitException setTryAgainInstant(Duration tryAgainInstant) {
        this.tryAgainInstant = tryAgainInstant;
        return this;
    }
}
