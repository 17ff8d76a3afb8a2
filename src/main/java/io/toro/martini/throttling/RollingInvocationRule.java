package io.toro.martini.throttling;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Invocation rule that limits the invocations in sliding windows of given lengths.
 */
public final class RollingInvocationRule implements InvocationRule {

    private final Map<Duration, Long> invocationLimits;

    /**
     * Constructor that takes the invocation limits.
     * @param invocationLimits The number of invocations allowed in any window of each length.
     */
    public RollingInvocationRule(Map<Duration, Long> invocationLimits) {
        this.invocationLimits = invocationLimits;
    }

    /**
     * Returns the number of invocations allowed in any window of each length.
     * @return The number of invocations allowed, keyed by the length of the window.
     */
    @Override
    public Map<Duration, Long> getInvocationLimits() {
        return invocationLimits;
    }

    /**
     * Returns the invocation limits as rate units.
     * @return One rate unit per invocation limit.
     */
    public Set<DurationRateUnit> getUnits() {
        Set<DurationRateUnit> units = new LinkedHashSet<>();
        invocationLimits.forEach((window, capacity) -> units.add(new DurationRateUnit(window, capacity)));
        return units;
    }
}
