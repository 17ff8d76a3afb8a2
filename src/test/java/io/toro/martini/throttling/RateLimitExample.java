package io.toro.martini.throttling;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Example caller of the Redis rate limiters: creates the algorithm of one rule, then makes the given number
 * of calls and prints whether each was allowed.
 * Arguments: {@code <calendar|rolling> <calls> <limit>...}, each limit {@code UNIT=max}: a ChronoUnit name
 * for calendar ({@code DAYS=3}), an ISO-8601 duration for rolling ({@code PT10S=2}).
 */
public final class RateLimitExample {

    private RateLimitExample() {
    }

    /**
     * Creates the client of the Redis server at the URI in REDIS_URI, by default redis://localhost:6379. The
     * client publishes on a scheduler, so that the script reload after a NOSCRIPT error does not wait for a
     * reply on the thread that has to read it.
     * @return The Redis client.
     */
    static RedisClient createClient() {
        RedisClient client = RedisClient.create(System.getenv().getOrDefault("REDIS_URI", "redis://localhost:6379"));
        client.setOptions(ClientOptions.builder().publishOnScheduler(true).build());
        return client;
    }

    /**
     * Runs the example.
     * @param args {@code <calendar|rolling> <calls> <limit>...}
     */
    public static void main(String[] args) {
        RedisClient client = createClient();

        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            RedisReactiveCommandsSupplier commands = new RedisReactiveCommandsSupplier(connection);
            RuleMetadataToName uniqueIdProvider = new RuleMetadataToName();
            RateLimitProvider provider;
            ThrottlingRuleMetadata metadata;

            // Any first argument other than "calendar" selects the rolling limiter.
            if ("calendar".equals(args[0])) {
                provider = new RedisCalendarRateLimitProvider(commands, uniqueIdProvider);
                metadata = new ThrottlingRuleMetadata("example-calendar",
                        new CalendarInvocationRule(limits(args, ChronoUnit::valueOf)));
            } else {
                provider = new RedisRollingRateLimitProvider(commands, uniqueIdProvider);
                metadata = new ThrottlingRuleMetadata("example-rolling",
                        new RollingInvocationRule(limits(args, Duration::parse)));
            }

            RateLimitAlgorithm algorithm = provider.create(metadata);
            // Clears counts left in Redis by earlier runs of the same rule name, so each run
            // starts with its full limits.
            algorithm.resetLimit();

            for (int call = 1; call <= Integer.parseInt(args[1]); call++) {
                try {
                    algorithm.consume();
                    // Read after the consume, so the count already excludes this call.
                    System.out.println("call " + call + ": allowed, " + algorithm.getCurrentAvailableToken() + " left");

                } catch (RateLimitException e) {
                    // The try-again value is the wait until a token frees up.
                    System.out.println("call " + call + ": refused, " + e.getMessage()
                                               + ", try again in " + e.getTryAgainInstant());
                }
            }
        } finally {
            // Runs after try-with-resources has closed the connection.
            client.shutdown();
        }
    }

    /**
     * Reads arguments from index 2 as UNIT=max, e.g. "DAYS=3" gives DAYS -> 3. LinkedHashMap keeps
     * argument order. A value without "=" or a non-numeric max throws.
     */
    private static <K> Map<K, Long> limits(String[] args, Function<String, K> unit) {
        Map<K, Long> limits = new LinkedHashMap<>();

        for (int i = 2; i < args.length; i++) {
            String[] limit = args[i].split("=");
            limits.put(unit.apply(limit[0]), Long.valueOf(limit[1]));
        }
        return limits;
    }
}
