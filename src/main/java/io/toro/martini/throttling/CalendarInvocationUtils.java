package io.toro.martini.throttling;

import io.toro.martini.utils.CalendarDateTimeConverter;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Ordering and validation of the calendar rate units.
 */
final class CalendarInvocationUtils {

    private CalendarInvocationUtils() {
    }

    /**
     * Returns the units ordered from the longest calendar period to the shortest.
     * @param units The units to order.
     * @return The ordered units.
     */
    static List<ChronoRateUnit> reverse(Set<ChronoRateUnit> units) {
        List<ChronoRateUnit> sorted = new ArrayList<>(units);
        sorted.sort((a, b) -> b.getUnit().getDuration().compareTo(a.getUnit().getDuration()));
        return sorted;
    }

    /**
     * Checks that the units make a valid calendar rate limit.
     * @param units The units to check.
     * @param converter The converter that truncates the date times to each unit's calendar period.
     * @param now The current date time.
     * @throws IllegalArgumentException If there is no unit, a capacity is lesser than 1, a unit is given more
     *                                  than once or a unit has no calendar period.
     */
    static void validate(List<ChronoRateUnit> units, CalendarDateTimeConverter converter, LocalDateTime now) {
        if (units.isEmpty())
            throw new IllegalArgumentException("No calendar rate unit is given");

        Set<ChronoUnit> seen = EnumSet.noneOf(ChronoUnit.class);

        for (ChronoRateUnit unit: units) {
            if (unit.getCapacity() < 1)
                throw new IllegalArgumentException("Capacity of '" + unit.getName() + "' cannot be lesser than 1");

            if (!seen.add(unit.getUnit()))
                throw new IllegalArgumentException("Unit '" + unit.getName() + "' is given more than once");

            try {
                converter.truncate(now, unit.getUnit());

            } catch (DateTimeException e) {
                throw new IllegalArgumentException("Unit '" + unit.getName() + "' has no calendar period", e);
            }
        }
    }
}
