package io.toro.martini.throttling;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ordering and validation of the rolling window rate units.
 */
final class RollingInvocationUtils {

    private RollingInvocationUtils() {
    }

    /**
     * Returns the units ordered from the longest window to the shortest.
     * @param units The units to order.
     * @return The ordered units.
     */
    static List<DurationRateUnit> reverse(Set<DurationRateUnit> units) {
        List<DurationRateUnit> sorted = new ArrayList<>(units);
        sorted.sort((a, b) -> b.getRefillInterval().compareTo(a.getRefillInterval()));
        return sorted;
    }

    /**
     * Checks that the units make a valid rolling window rate limit.
     * @param units The units to check.
     * @throws IllegalArgumentException If there is no unit, a capacity is lesser than 1, a window is shorter
     *                                  than a millisecond or a window is given more than once.
     */
    static void validate(List<DurationRateUnit> units) {
        if (units.isEmpty())
            throw new IllegalArgumentException("No rolling rate unit is given");

        Set<Duration> seen = new HashSet<>();

        for (DurationRateUnit unit: units) {
            if (unit.getCapacity() < 1)
                throw new IllegalArgumentException("Capacity of '" + unit.getName() + "' cannot be lesser than 1");

            if (unit.getRefillInterval().toMillis() < 1)
                throw new IllegalArgumentException("Window '" + unit.getName() + "' is shorter than a millisecond");

            if (!seen.add(unit.getRefillInterval()))
                throw new IllegalArgumentException("Window '" + unit.getName() + "' is given more than once");
        }
    }
}
