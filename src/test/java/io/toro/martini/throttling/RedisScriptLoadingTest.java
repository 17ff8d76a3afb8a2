/*
 * Tests how the Redis providers load their Lua scripts and name their keys, using the shared
 * connection's synchronous commands to inspect the server. SCRIPT FLUSH empties the server's
 * script cache and INFO memory counts what it holds. KEYS lists a rule's keys to check their
 * prefix, and a loader that cannot find the scripts checks the load failure.
 */
package io.toro.martini.throttling;

import io.toro.martini.io.ClassloaderResourceLoader;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RedisScriptLoadingTest extends AbstractRedisTest {

    /**
     * One-minute window of 5 tokens, so the reload test counts down from 5.
     */
    private static final InvocationRule ROLLING =
            new RollingInvocationRule(Collections.singletonMap(Duration.ofMinutes(1), 5L));

    /**
     * The trailing carriage return makes a count of 2 not match 20 or 21 in the INFO text.
     */
    private static boolean cachedScripts(int count) {
        return connection.sync().info("memory").contains("number_of_cached_scripts:" + count + "\r");
    }

    @Test
    void loadsScriptsEagerlyThroughTheCallersLoader() {
        // The loader records each resource name it is asked for, then reads it from the class
        // path.
        List<String> read = new ArrayList<>();
        RedisRollingRateLimitProvider provider = new RedisRollingRateLimitProvider(commands, new RuleMetadataToName());
        provider.setScriptResourceLoader(name -> {
            read.add(name);
            return new ClassloaderResourceLoader().getResourceStream(name);
        });

        // The flush makes the cached count start at 0; by default, creating and resetting the
        // algorithm caches no script and reads no file.
        connection.sync().scriptFlush();
        create(provider, "scripts-rolling", ROLLING);
        assertTrue(cachedScripts(0));
        assertTrue(read.isEmpty());

        // With eager loading on, creation reads two script files through this loader and both are
        // cached on the server.
        provider.setLoadScriptEagerly(true);
        create(provider, "scripts-rolling", ROLLING);
        assertTrue(cachedScripts(2));
        assertEquals(2, read.size());
    }

    @Test
    void reloadsScriptsAfterFlush() {
        RateLimitAlgorithm algorithm = create(new RedisRollingRateLimitProvider(commands, new RuleMetadataToName()),
                                              "scripts-rolling", ROLLING);
        algorithm.consume();
        assertEquals(4, algorithm.getCurrentAvailableToken());

        // The flush drops the scripts the algorithm uses; the next consume still succeeds and goes
        // from 4 to 3, so the scripts are loaded again and the count kept.
        connection.sync().scriptFlush();
        algorithm.consume();
        assertEquals(3, algorithm.getCurrentAvailableToken());
    }

    @Test
    void hashedNamesTagEveryKeyOfTheRule() {
        RuleMetadataToName uniqueIdProvider = new RuleMetadataToName();
        // With hashing on, each of the rule's two keys, one per unit, must start with the name in
        // braces, the Redis Cluster hash tag that puts keys in one slot.
        uniqueIdProvider.setHash(true);
        Map<ChronoUnit, Long> limits = new LinkedHashMap<>();
        limits.put(ChronoUnit.DAYS, 3L);
        limits.put(ChronoUnit.HOURS, 2L);
        RateLimitAlgorithm algorithm = create(new RedisCalendarRateLimitProvider(commands, uniqueIdProvider),
                                              "scripts-hashed", new CalendarInvocationRule(limits));
        algorithm.consume();

        // After one consume, KEYS finds exactly the two keys of this rule.
        List<String> keys = connection.sync().keys("*scripts-hashed*");
        assertEquals(2, keys.size());
        keys.forEach(key -> assertTrue(key.startsWith("{scripts-hashed}:"), key));
    }

    @Test
    void missingScriptFailsToLoad() {
        RedisRollingRateLimitProvider provider = new RedisRollingRateLimitProvider(commands, new RuleMetadataToName());
        // The missing/ prefix makes every script lookup fail, so eager creation throws with the
        // provider's own message.
        provider.setScriptResourceLoader(name -> new ClassloaderResourceLoader().getResourceStream("missing/" + name));
        provider.setLoadScriptEagerly(true);

        RuntimeException e = assertThrows(RuntimeException.class, () -> create(provider, "scripts-rolling", ROLLING));
        assertEquals("Unable to load Redis LUA script file", e.getMessage());
    }
}
