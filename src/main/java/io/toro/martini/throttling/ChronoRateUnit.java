package io.toro.martini.throttling;

import java.time.temporal.ChronoUnit;

/**
 * The number of invocations allowed in one calendar period, such as a day or a month.
 */
public final class ChronoRateUnit {

    private final ChronoUnit unit;

    private final long capacity;

    /**
     * Constructor that takes the calendar period and its capacity.
     * @param unit The unit of the calendar period.
     * @param capacity The number of invocations allowed in one such period.
     */
    public ChronoRateUnit(ChronoUnit unit, long capacity) {
        this.unit = unit;
        this.capacity = capacity;
    }

    /**
     * Returns the unit of the calendar period.
     * @return The unit of the calendar period.
     */
    public ChronoUnit getUnit() {
        return unit;
    }

    /**
     * Returns the number of invocations allowed in one calendar period.
     * @return The number of invocations allowed in one calendar period.
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * Returns the name of the calendar period's unit.
     * @return The name of the calendar period's unit.
     */
    public String getName() {
        return unit.name();
    }
}
