package io.toro.martini.throttling;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.reactive.RedisReactiveCommands;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Basic wrapper around the Lettuce API functions to
 * get the stateful connection and reactive commands.
 */
public final class RedisReactiveCommandsSupplier implements Supplier<RedisReactiveCommands<String,String>> {

    private final StatefulRedisConnection<String, String> connection;

    /**
     * Constructor that sets the stateful redis connection.
     * @param connection The stateful Redis connection.
     * @throws NullPointerException If connection is <code>null</code>
     */
    public RedisReactiveCommandsSupplier(StatefulRedisConnection<String, String> connection) {
        this.connection = Objects.requireNonNull(connection, "connection is null");
    }

    @Override
    public RedisReactiveCommands<String, String> get() {
        return connection.reactive();
    }
}
