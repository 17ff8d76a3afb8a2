package io.toro.martini.utils;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * Converts date times to the start of the calendar period that holds them, with weeks starting on a
 * configurable day.
 */
public final class CalendarDateTimeConverter {

    private final DayOfWeek firstDayOfWeek;

    private CalendarDateTimeConverter(DayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    /**
     * Creates the converter whose weeks start on {@link DayOfWeek#MONDAY}.
     * @return The converter.
     */
    public static CalendarDateTimeConverter create() {
        return create(DayOfWeek.MONDAY);
    }

    /**
     * Creates the converter whose weeks start on the given day.
     * @param firstDayOfWeek The day to set as the first day of the week.
     * @return The converter.
     */
    public static CalendarDateTimeConverter create(DayOfWeek firstDayOfWeek) {
        return new CalendarDateTimeConverter(firstDayOfWeek);
    }

    /**
     * Returns the start of the calendar period of the given unit that holds the given date time.
     * @param dateTime The date time to truncate.
     * @param unit The unit of the calendar period, up to {@link ChronoUnit#YEARS}.
     * @return The start of the calendar period.
     * @throws java.time.DateTimeException If the unit has no calendar period to truncate to.
     */
    public LocalDateTime truncate(LocalDateTime dateTime, ChronoUnit unit) {
        switch (unit) {
            case WEEKS:
                return dateTime.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
            case MONTHS:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            case YEARS:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
            default:
                return dateTime.truncatedTo(unit);
        }
    }
}
