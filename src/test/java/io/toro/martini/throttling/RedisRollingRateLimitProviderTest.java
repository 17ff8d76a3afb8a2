/*
 * Runs the Redis rolling-window limiter with two windows at once, a short one and one minute long,
 * and tests rolling unit validation. The limits helper fixes the minute window, so each test sets
 * only the short window and the two capacities. One test sleeps for the wait the refusal reports,
 * so it depends on real elapsed time.
 */
package io.toro.martini.throttling;

import java.time.Duration;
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

class RedisRollingRateLimitProviderTest extends AbstractRedisTest {

    /**
     * Makes a new provider on each call; the inherited helper resets both windows first.
     */
    private RateLimitAlgorithm create(String name, Map<Duration, Long> limits) {
        return create(new RedisRollingRateLimitProvider(commands, new RuleMetadataToName()), name,
                      new RollingInvocationRule(limits));
    }

    /**
     * Puts the short window before the fixed one-minute window.
     */
    private static Map<Duration, Long> limits(Duration shortWindow, long shortCapacity, long minuteCapacity) {
        Map<Duration, Long> limits = new LinkedHashMap<>();
        limits.put(shortWindow, shortCapacity);
        limits.put(Duration.ofMinutes(1), minuteCapacity);
        return limits;
    }

    @Test
    void limitsCallsPerSlidingWindow() throws InterruptedException {
        RateLimitAlgorithm algorithm = create("rolling-job", limits(Duration.ofSeconds(1), 2, 3));

        // With 2 per second and 3 per minute, the third call within the second is refused by the
        // PT1S window, and the wait is at most one second.
        algorithm.consume();
        algorithm.consume();
        RateLimitException e = assertThrows(RateLimitException.class, algorithm::consume);
        assertTrue(e.getMessage().contains("PT1S"), e.getMessage());
        Duration tryAgain = e.getTryAgainInstant();
        assertTrue(!tryAgain.isNegative() && tryAgain.compareTo(Duration.ofSeconds(1)) <= 0, tryAgain.toString());

        // Sleeping the reported wait plus a 50 ms margin lets both calls leave the 1 s window,
        // while the minute window still holds 2 of 3, so 1 token is left.
        Thread.sleep(tryAgain.toMillis() + 50);
        assertEquals(1, algorithm.getCurrentAvailableToken());
        algorithm.consume();
        assertEquals(0, algorithm.getCurrentAvailableToken());
        // This time the minute window is full; its wait is over 55 s because its oldest call is
        // only about a second old.
        e = assertThrows(RateLimitException.class, algorithm::consume);
        assertTrue(e.getMessage().contains("PT1M"), e.getMessage());
        assertTrue(e.getTryAgainInstant().compareTo(Duration.ofSeconds(55)) > 0, e.getTryAgainInstant().toString());

        // An empty limit map gives a null algorithm.
        assertNull(create("rolling-empty", Collections.emptyMap()));
    }

    @Test
    void capacityIsTheLongestWindows() {
        // Capacity reports the minute window's 5 though the 10 s window allows 2; 3 fits that
        // capacity but the 10 s window refuses it, and 6 exceeds it.
        RateLimitAlgorithm algorithm = create("rolling-capacity", limits(Duration.ofSeconds(10), 2, 5));

        assertEquals(5, algorithm.getCapacity());
        assertThrows(RateLimitException.class, () -> algorithm.consume(3));
        assertFalse(algorithm.tryConsume(6));
        // Taking 2 empties the 10 s window, so 0 is available though the minute window has 3 left.
        assertTrue(algorithm.tryConsume(2));
        assertEquals(0, algorithm.getCurrentAvailableToken());
    }

    @Test
    void validateRefusesInvalidUnits() {
        // Each list breaks one rule: no unit, capacity 0, 999,999 ns which is 0 whole
        // milliseconds, and one second given twice, since PT1S from seconds equals PT1S from 1000
        // ms.
        List<List<DurationRateUnit>> invalid = Arrays.asList(
                Collections.emptyList(),
                Collections.singletonList(new DurationRateUnit(Duration.ofSeconds(1), 0)),
                Collections.singletonList(new DurationRateUnit(Duration.ofNanos(999_999), 1)),
                Arrays.asList(new DurationRateUnit(Duration.ofSeconds(1), 2),
                              new DurationRateUnit(Duration.ofMillis(1000), 3)));

        for (List<DurationRateUnit> units: invalid) {
            assertThrows(IllegalArgumentException.class, () -> RollingInvocationUtils.validate(units));
        }
    }
}
