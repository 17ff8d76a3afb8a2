/*
 * Runs the Redis calendar rate limiter against the server that AbstractRedisTest connects to, and
 * tests the date truncation and unit validation it builds on. Each algorithm comes through the
 * inherited create helper, which resets the limit first, so every test starts with full counts
 * whatever earlier runs left under the same rule name. Each test uses its own rule name.
 */
package io.toro.martini.throttling;

import io.toro.martini.utils.CalendarDateTimeConverter;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedisCalendarRateLimitProviderTest extends AbstractRedisTest {

    /**
     * Makes a new provider on each call; the inherited helper resets the limit before returning
     * the algorithm, or returns null when the rule does not apply.
     */
    private RateLimitAlgorithm create(String name, Map<ChronoUnit, Long> limits) {
        return create(new RedisCalendarRateLimitProvider(commands, new RuleMetadataToName()), name,
                      new CalendarInvocationRule(limits));
    }

    @Test
    void limitsCallsPerCalendarPeriod() {
        // The hourly limit of 2 is tighter than the daily 3, so the hour runs out first.
        Map<ChronoUnit, Long> limits = new LinkedHashMap<>();
        limits.put(ChronoUnit.HOURS, 2L);
        limits.put(ChronoUnit.DAYS, 3L);
        RateLimitAlgorithm algorithm = create("calendar-job", limits);

        // Two consumes use both hourly tokens while the day still has 1 of its 3; the available
        // count of 0 shows that the tightest unit sets it.
        algorithm.consume();
        assertTrue(algorithm.tryConsume());
        assertEquals(0, algorithm.getCurrentAvailableToken());
        // The third call is refused by the hourly unit, which the message names, and the wait is
        // never negative and never longer than one hour.
        RateLimitException e = assertThrows(RateLimitException.class, algorithm::consume);
        assertTrue(e.getMessage().contains("HOURS"), e.getMessage());
        assertTrue(!e.getTryAgainInstant().isNegative() && e.getTryAgainInstant().compareTo(Duration.ofHours(1)) <= 0);
        assertFalse(algorithm.tryConsume());

        // After the reset the hourly capacity of 2, not the daily 3, again bounds the available
        // count.
        algorithm.resetLimit();
        assertEquals(2, algorithm.getCurrentAvailableToken());
        // An empty limit map gives a null algorithm, so the helper skips the reset.
        assertNull(create("calendar-empty", Collections.emptyMap()));
    }

    @Test
    void refusesTokenCountsOutsideCapacity() {
        RateLimitAlgorithm algorithm = create("calendar-count", Collections.singletonMap(ChronoUnit.DAYS, 3L));

        // A count of 0 is rejected by consume and refused by tryConsume, and 4 is more than the
        // daily capacity of 3; no failure uses a token, so all 3 stay available.
        assertThrows(IllegalArgumentException.class, () -> algorithm.consume(0));
        assertFalse(algorithm.tryConsume(0));
        assertThrows(RateLimitException.class, () -> algorithm.consume(4));
        assertEquals(3, algorithm.getCurrentAvailableToken());
    }

    @Test
    void truncatesToCalendarPeriods() {
        // A Thursday at 16:30:15 with the default Monday week start.
        LocalDateTime thursday = LocalDateTime.of(2026, 12, 10, 16, 30, 15);
        CalendarDateTimeConverter converter = CalendarDateTimeConverter.create();

        // HOURS drops minutes and seconds; WEEKS goes back to the Monday three days earlier, to
        // the Sunday four days earlier with a Sunday start, and stays on the same day at midnight
        // when the week starts on Thursday.
        assertEquals(LocalDateTime.of(2026, 12, 10, 16, 0), converter.truncate(thursday, ChronoUnit.HOURS));
        assertEquals(LocalDateTime.of(2026, 12, 7, 0, 0), converter.truncate(thursday, ChronoUnit.WEEKS));
        assertEquals(LocalDateTime.of(2026, 12, 6, 0, 0),
                     CalendarDateTimeConverter.create(DayOfWeek.SUNDAY).truncate(thursday, ChronoUnit.WEEKS));
        assertEquals(LocalDateTime.of(2026, 12, 10, 0, 0),
                     CalendarDateTimeConverter.create(DayOfWeek.THURSDAY).truncate(thursday, ChronoUnit.WEEKS));
        // MONTHS and YEARS go to the first day at midnight; DECADES falls through to truncatedTo,
        // which throws DateTimeException for units longer than a day.
        assertEquals(LocalDateTime.of(2026, 12, 1, 0, 0), converter.truncate(thursday, ChronoUnit.MONTHS));
        assertEquals(LocalDateTime.of(2026, 1, 1, 0, 0), converter.truncate(thursday, ChronoUnit.YEARS));
        assertThrows(DateTimeException.class, () -> converter.truncate(thursday, ChronoUnit.DECADES));
    }

    @Test
    void validateRefusesInvalidUnits() {
        CalendarDateTimeConverter converter = CalendarDateTimeConverter.create();
        LocalDateTime now = LocalDateTime.now();
        // Each list breaks one rule of validate: no unit, capacity 0, DAYS twice, and DECADES,
        // whose truncation failure comes back as IllegalArgumentException.
        List<List<ChronoRateUnit>> invalid = Arrays.asList(
                Collections.emptyList(),
                Collections.singletonList(new ChronoRateUnit(ChronoUnit.DAYS, 0)),
                Arrays.asList(new ChronoRateUnit(ChronoUnit.DAYS, 3), new ChronoRateUnit(ChronoUnit.DAYS, 2)),
                Collections.singletonList(new ChronoRateUnit(ChronoUnit.DECADES, 3)));

        for (List<ChronoRateUnit> units: invalid) {
            assertThrows(IllegalArgumentException.class,
                         () -> CalendarInvocationUtils.validate(units, converter, now));
        }
    }
}
