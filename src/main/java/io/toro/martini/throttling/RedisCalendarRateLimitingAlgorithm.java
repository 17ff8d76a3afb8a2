package io.toro.martini.throttling;

import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.toro.martini.io.ClassloaderResourceLoader;
import io.toro.martini.io.ResourceLoader;
import io.toro.martini.utils.CalendarDateTimeConverter;
import io.toro.martini.utils.JsonUtils;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;

/**
 * Rate limiting that restricts invocations per calendar period like day, month and year. The token checks
 * and consumption are evaluated on Redis through LUA scripts, with one key per calendar period.
 */
final class RedisCalendarRateLimitingAlgorithm extends AbstractRedisRateLimitAlgorithm {

    private static final String CHECK_TOKEN_SCRIPT_NAME = "calendar-check-remaining-token.lua";

    private static final String CONSUME_TOKEN_SCRIPT_NAME = "calendar-consume-token.lua";

    private final CalendarDateTimeConverter calendarDateTimeConverter;

    private final Collection<ChronoRateUnit> chronoRateUnits;

    private final Supplier<RedisLuaScriptLoader.LuaScript> consumeTokenScript;

    private final Supplier<RedisLuaScriptLoader.LuaScript> remainingTokenScript;

    private Clock clock;

    /**
     * Constructor that creates the necessary configurations for the instance.
     * @param builder The builder with the configurations.
     */
    private RedisCalendarRateLimitingAlgorithm(Builder builder) {
        super(builder);

        // Every timestamp, and therefore every Redis key and refill delay, comes from this clock.
        this.clock = (builder.clock == null) ? Clock.systemDefaultZone() : builder.clock;
        this.calendarDateTimeConverter = (builder.firstDayOfWeek == null)
                ? CalendarDateTimeConverter.create()
                : CalendarDateTimeConverter.create(builder.firstDayOfWeek);

        // The order of this list decides which unit's capacity getCapacity reports. It also sets
        // the order in which keys and arguments are handed to the scripts.
        List<ChronoRateUnit> units = CalendarInvocationUtils.reverse(builder.chronoRateUnits);

        // An invalid unit combination fails here, at construction, checked against the clock's
        // current time.
        CalendarInvocationUtils.validate(units, this.calendarDateTimeConverter, LocalDateTime.now(clock));

        // LinkedHashSet keeps the order of the list and drops duplicate units. The key and
        // argument arrays below are sized from this set.
        this.chronoRateUnits = new LinkedHashSet<>(units);
        // Script files are read from the classpath unless a loader was supplied.
        ResourceLoader resourceLoader = (builder.scriptResourceLoader == null)
                ? new ClassloaderResourceLoader()
                : builder.scriptResourceLoader;

        // The stream supplier is called whenever the loader reads the script, not once here.
        RedisLuaScriptLoader.Builder remainingTokenScriptBuilder = new RedisLuaScriptLoader.Builder(getReactiveCommand(),
                () -> resourceLoader.getResourceStream(CHECK_TOKEN_SCRIPT_NAME));

        if(builder.scriptLoadTimeout != null)
            remainingTokenScriptBuilder.scriptLoadTimeout(builder.scriptLoadTimeout);

        if (builder.loadScriptEagerly)
            remainingTokenScriptBuilder.eagerLoad();

        this.remainingTokenScript = remainingTokenScriptBuilder.build();

        RedisLuaScriptLoader.Builder consumeTokenScriptBuilder = new RedisLuaScriptLoader.Builder(getReactiveCommand(),
                () -> resourceLoader.getResourceStream(CONSUME_TOKEN_SCRIPT_NAME));

        if (builder.scriptLoadTimeout != null)
            consumeTokenScriptBuilder.scriptLoadTimeout(builder.scriptLoadTimeout);

        if (builder.loadScriptEagerly)
            consumeTokenScriptBuilder.eagerLoad();

        this.consumeTokenScript = consumeTokenScriptBuilder.build();

    }

    /**
     * Does not do any JVM memory token or consumption tracking. Request for the data from Redis.
     * @return The remaining number of token for use on the very front.
     */
    @Override
    public long getCurrentAvailableToken() {
        // Mono.just captures the timestamp once. A retry after a missing script therefore queries
        // the same calendar periods.
        return throwOnTimeout(Mono.zip(
                Mono.just(LocalDateTime.now(clock)),
                Mono.fromSupplier(remainingTokenScript))
                .flatMapMany(tuple -> {
                    LocalDateTime timestamp = tuple.getT1();
                    RedisLuaScriptLoader.LuaScript luaScript = tuple.getT2();
                    String[] args = new String[chronoRateUnits.size()];
                    String[] keys = new String[chronoRateUnits.size()];
                    int i = 0;

                    for (ChronoRateUnit chronoUnit: chronoRateUnits) {
                        // keys[i] and args[i] pair up by index, so each key reaches the script
                        // next to the capacity of its own unit.
                        keys[i] = createIdWithTruncatedTimestamp(timestamp, chronoUnit.getUnit());
                        args[i] = String.valueOf(chronoUnit.getCapacity());
                        i++;
                    }

                    // A missing-script error disposes the cached script, so that the single retry
                    // below gets it from the supplier again. A second failure of this kind
                    // propagates.
                    return getReactiveCommand().evalsha(
                            luaScript.getSha(),
                            ScriptOutputType.INTEGER,
                            keys,
                            args)
                            .doOnError(NO_SCRIPT_EXCEPTION_PREDICATE, t -> luaScript.dispose());
                })
                .retry(1, NO_SCRIPT_EXCEPTION_PREDICATE)
                .single()
                .map(o -> (Long) o));
    }

    /**
     * Tries to consume a token. It will not throw an exception when no token can be consumed.
     * @return <code>true</code> if consumption was successful and <code>false</code> if it was not.
     */
    @Override
    public boolean tryConsume() {
        return tryConsume(1);
    }

    /**
     * Tries to consume the given number of token. It will not throw an exception when it fails and will
     * return a false.
     * @return <code>true</code> if consumption was successful and <code>false</code> if it was not.
     */
    @Override
    public boolean tryConsume(long numTokens) {
        // Only rejection and invalid-count errors become false. Any other exception from consume
        // propagates.
        try {
            consume(numTokens);
            return true;

        } catch (RateLimitException e) {
            return false;

        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Attempts to consume a token.
     * @throws RateLimitException If a token could not be consumed from the algorithm. The exception contains
     *                            the {@link RateLimitException#getTryAgainInstant()} which tells the specific
     *                            time when the next token is available.
     */
    @Override
    public void consume() {
        consume(1);
    }

    /**
     * Attempts to consume the given number of token.
     * @param numTokens The number of token to consume.
     * @throws RateLimitException If a token could not be consumed from the algorithm. The exception contains
     *                            the {@link RateLimitException#getTryAgainInstant()} which tells the specific
     *                            time when the next token is available.
     */
    @Override
    public void consume(long numTokens) {
        // Zero or negative counts are rejected before any Redis call.
        if (numTokens <= 0)
            throw new IllegalArgumentException("Number of token '" + numTokens + "' cannot be lesser or equal to 0");

        // Only the first unit's capacity is checked here. A larger request fails without a Redis
        // call and without a try-again value.
        if (numTokens > getCapacity())
            throw new RateLimitException("Number of token '" + numTokens + "' exceeds maximum capacity '"
                                                 + getCapacity() + "'");


        List<Object> results = throwOnTimeout(
                Mono.zip(Mono.just(LocalDateTime.now(clock)), Mono.fromSupplier(consumeTokenScript))
                .flatMapMany(tuple -> {
                    LocalDateTime timestamp = tuple.getT1();
                    String[] args = new String[chronoRateUnits.size()];
                    String[] keys = new String[chronoRateUnits.size()];
                    int i = 0;

                    for (ChronoRateUnit chronoUnit: chronoRateUnits) {
                        List<String> argsSet = new ArrayList<>();
                        LocalDateTime truncated = calendarDateTimeConverter.truncate(timestamp, chronoUnit.getUnit());
                        // The refill point is the start of the next period. If truncation gives
                        // midnight for DAYS, a 10:30 timestamp refills at the next midnight.
                        LocalDateTime refillDateTime = truncated.plus(1, chronoUnit.getUnit());

                        // Milliseconds left in the period, e.g. 10:30 to midnight gives
                        // 48,600,000.
                        argsSet.add(String.valueOf(Duration.between(timestamp, refillDateTime).toMillis()));
                        argsSet.add(String.valueOf(chronoUnit.getCapacity()));
                        argsSet.add(String.valueOf(numTokens));
                        argsSet.add(chronoUnit.getName());

                        // The key is built from the period start, so every call in the same period
                        // hits the same key.
                        keys[i] = createIdWithTruncatedTimestamp(truncated, chronoUnit.getUnit());
                        // Each argument is a JSON array in this fixed order: millis to refill,
                        // capacity, requested tokens, unit name.
                        args[i] = JsonUtils.json(argsSet);
                        i++;
                    }

                    RedisLuaScriptLoader.LuaScript luaScript = tuple.getT2();
                    return getReactiveCommand().evalsha(
                            luaScript.getSha(),
                            ScriptOutputType.MULTI,
                            keys,
                            args)
                            .doOnError(NO_SCRIPT_EXCEPTION_PREDICATE, t -> luaScript.dispose());
                })
                .retry(1, NO_SCRIPT_EXCEPTION_PREDICATE)
                .single()
                .map(o -> (List<Object>) o)
        );

        // The script reply holds a status string, a message and a wait in milliseconds, in that
        // order. A status other than "true", null included, counts as a rejection.
        boolean status = "true".equalsIgnoreCase((String) results.get(0));

        if (status)
            return;

        // The retry value is the script's millisecond wait measured from the clock's current
        // instant.
        Instant now = Instant.now(clock);
        throw new RateLimitException((String) results.get(1))
                .setTryAgainInstant(Duration.between(now, now.plusMillis((Long) results.get(2))));
    }

    /**
     * Returns the capacity of the first rate unit of the invocation rule.
     * @return The capacity of the first rate unit of the invocation rule.
     */
    @Override
    public long getCapacity() {
        // An empty unit set makes next() throw NoSuchElementException.
        return chronoRateUnits.iterator().next().getCapacity();
    }

    /**
     * Resets the limit completely. This can be used with caution and the reset is not really that atomic
     * which means that there is a greater likelihood for it to encounter some issues when there are a lot of
     * threads trying to access it. If the timestamp changed while the instruction to delete all the keys
     * is still going which means that they could have been deleted.
     */
    @Override
    public void resetLimit() {
        // Only keys for the periods containing this instant are deleted. Keys of earlier periods
        // are left as they are.
        LocalDateTime now = LocalDateTime.now(clock);
        String[] keys = new String[chronoRateUnits.size()];
        int i = 0;

        for (ChronoRateUnit refillEntry: chronoRateUnits) {
            keys[i++] = createIdWithTruncatedTimestamp(now, refillEntry.getUnit());
        }

        throwOnTimeout(getReactiveCommand().del(keys));
    }

    private Instant toInstant(LocalDateTime dateTime) {
        // The wall time is read as UTC regardless of the clock's zone. So 1970-01-02T00:00 becomes
        // 86,400,000 ms.
        return dateTime.toInstant(ZoneOffset.UTC);
    }

    private String createIdWithTruncatedTimestamp(LocalDateTime currentTime,
                                                  ChronoUnit truncateUnit) {
        // The key format is uniqueId/periodStartMillis/unit, for example "rule/86400000/Days". It
        // must match between the consume, check and reset paths.
        return getUniqueId()
                + "/" + toInstant(calendarDateTimeConverter.truncate(currentTime, truncateUnit)).toEpochMilli()
                + "/" + truncateUnit;
    }

    /**
     * Builder style instantiation of the rate limit algorithm.
     */
    public static final class Builder extends AbstractRedisRateLimitAlgorithm.Builder<Builder> {

        private boolean loadScriptEagerly;

        private Duration scriptLoadTimeout;

        private ResourceLoader scriptResourceLoader;

        private DayOfWeek firstDayOfWeek;

        private Clock clock;

        private final Set<ChronoRateUnit> chronoRateUnits;

        /**
         * Constructor that includes the given calendar rate limit unit.
         * @param refillInterval The calendar rate limit unit to process.
         * @param uniqueId The unique ID of the throttling and rate limit rule to apply.
         * @param reactiveCommand The redis command object.
         */
        public Builder(String uniqueId,
                       ChronoRateUnit refillInterval,
                       RedisReactiveCommands<String, String> reactiveCommand) {
            super(uniqueId, reactiveCommand);
            // Insertion order is kept, which later decides the unit order.
            this.chronoRateUnits = new LinkedHashSet<>();
            this.chronoRateUnits.add(refillInterval);
        }

        /**
         * Constructor that includes the given calendar rate limit units.
         * @param chronoRateLimits The chrono units of the rate limit.
         * @param uniqueId The unique ID of the throttling and rate limit rule to apply.
         * @param reactiveCommand The redis command object.
         */
        public Builder(String uniqueId,
                       Set<ChronoRateUnit> chronoRateLimits,
                       RedisReactiveCommands<String, String> reactiveCommand) {
            super(uniqueId, reactiveCommand);
            // The given set is copied, so changes to it after this call do not reach the builder.
            this.chronoRateUnits = new LinkedHashSet<>(chronoRateLimits);
        }

        /**
         * Includes a rate limit chrono unit.
         * @param unit The rate limit chrono unit.
         * @return The instance of the builder.
         */
        public Builder chronoRateUnit(ChronoRateUnit unit) {
            // A null unit is ignored, and a unit already present is not added twice.
            if (unit != null)
                this.chronoRateUnits.add(unit);
            return this;
        }

        /**
         * Overrides the clock instance. By default it always uses the system default time from
         * {@link Clock#systemDefaultZone()}.
         * @param clock The clock interface that generates timestamp for each operations.
         * @return The instance of the builder.
         */
        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Sets the flag which forces the algorithm to load the scripts on Redis right away.
         * @return The instance of the builder.
         */
        public Builder loadScriptEagerly() {
            this.loadScriptEagerly = true;
            return this;
        }

        /**
         * Sets the timeout force when calling the SCRIPT LOAD command on the Redis instance for the first time.
         * @param timeout The amount of time to wait.
         * @param timeUnit The time unit to use.
         * @return The instance of the builder.
         */
        public Builder scriptLoadTimeout(long timeout, TimeUnit timeUnit) {
            // Conversion truncates to whole milliseconds, so 999 microseconds becomes a zero
            // timeout.
            this.scriptLoadTimeout = Duration.ofMillis(timeUnit.toMillis(timeout));
            return this;
        }

        /**
         * Sets the timeout force when calling the SCRIPT LOAD command on the Redis instance for the first time.
         * @param scriptLoadTimeout The time unit.
         * @return The instance of the builder.
         */
        public Builder scriptLoadTimeout(Duration scriptLoadTimeout) {
            this.scriptLoadTimeout = scriptLoadTimeout;
            return this;
        }

        /**
         * Sets the resource loader that will load Redis LUA script files.
         * @param scriptResourceLoader The resource loader that will load Redis LUA script files.
         * @return The instance of the builder.
         */
        public Builder scriptResourceLoader(ResourceLoader scriptResourceLoader) {
            this.scriptResourceLoader = scriptResourceLoader;
            return this;
        }

        /**
         * Returns the instance of the build.
         * @return The instance of the build.
         */
        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Generates the immutable instance of the rate limit algorithm.
         * @return The immutable instance of the rate limit algorithm.
         */
        @Override
        public RedisCalendarRateLimitingAlgorithm build() {
            return new RedisCalendarRateLimitingAlgorithm(this);
        }

        /**
         * Sets the first day of the week.
         * @param firstDayOfWeek The day to set as the first day of the week.
         * @return The instance of the builder.
         */
        public Builder firstDayOfWeek(DayOfWeek firstDayOfWeek) {
            this.firstDayOfWeek = firstDayOfWeek;
            return this;
        }

    }
}
