package io.toro.martini.throttling;

import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Invocation rule that limits the invocations per calendar period, such as a day or a month.
 */
public final class CalendarInvocationRule implements InvocationRule {

    private final Map<ChronoUnit, Long> invocationLimits;

    /**
     * Constructor that takes the invocation limits.
     * @param invocationLimits The number of invocations allowed in one calendar period of each unit.
     */
    public CalendarInvocationRule(Map<ChronoUnit, Long> invocationLimits) {
        this.invocationLimits = invocationLimits;
    }

    /**
     * Returns the number of invocations allowed in one calendar period of each unit.
     * @return The number of invocations allowed, keyed by the unit of the calendar period.
     */
    @Override
    public Map<ChronoUnit, Long> getInvocationLimits() {
        return invocationLimits;
    }

    /**
     * Returns the invocation limits as rate units.
     * @return One rate unit per invocation limit.
     */
    public Set<ChronoRateUnit> getUnits() {
        Set<ChronoRateUnit> units = new LinkedHashSet<>();
        invocationLimits.forEach((unit, capacity) -> units.add(new ChronoRateUnit(unit, capacity)));
        return units;
    }
}
