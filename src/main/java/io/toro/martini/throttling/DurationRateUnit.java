package io.toro.martini.throttling;

import java.time.Duration;

/**
 * The number of invocations allowed in any window of a given length.
 */
public final class DurationRateUnit {

    private final Duration refillInterval;

    private final long capacity;

    /**
     * Constructor that takes the window and its capacity.
     * @param refillInterval The length of the window.
     * @param capacity The number of invocations allowed in any such window.
     */
    public DurationRateUnit(Duration refillInterval, long capacity) {
        this.refillInterval = refillInterval;
        this.capacity = capacity;
    }

    /**
     * Returns the length of the window.
     * @return The length of the window.
     */
    public Duration getRefillInterval() {
        return refillInterval;
    }

    /**
     * Returns the number of invocations allowed in any window.
     * @return The number of invocations allowed in any window.
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * Returns the window as ISO-8601 text.
     * @return The window as ISO-8601 text.
     */
    public String getName() {
        return refillInterval.toString();
    }
}
