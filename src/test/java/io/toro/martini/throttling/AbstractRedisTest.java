package io.toro.martini.throttling;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Connects the tests to the Redis server as the example does.
 */
abstract class AbstractRedisTest {

    /**
     * Shared by every test of the subclass and reused for the whole run.
     */
    static RedisClient client;

    /**
     * Tests also use this connection directly to flush scripts, read INFO and list keys.
     */
    static StatefulRedisConnection<String, String> connection;

    static RedisReactiveCommandsSupplier commands;

    @BeforeAll
    static void connect() {
        client = RateLimitExample.createClient();
        connection = client.connect();
        commands = new RedisReactiveCommandsSupplier(connection);
    }

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    /**
     * Creates the algorithm of the named rule through the provider, as the program does, and resets its limit.
     */
    static RateLimitAlgorithm create(RateLimitProvider provider, String name, InvocationRule rule) {
        RateLimitAlgorithm algorithm = provider.create(new ThrottlingRuleMetadata(name, rule));
        // Reset so that counts left in Redis by earlier runs under the same rule name do not
        // change what a test sees.
        if (algorithm != null)
            algorithm.resetLimit();
        return algorithm;
    }
}
