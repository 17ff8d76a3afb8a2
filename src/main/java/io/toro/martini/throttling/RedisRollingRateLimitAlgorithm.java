/*
 * Enforces a rolling-window rate limit in Redis over one or more refill units, each with its own
 * capacity and its own key. Availability checks and consumption each run one Lua script through
 * EVALSHA, passing one key and one JSON argument array per unit in the set's iteration order. If
 * Redis reports the script missing, the cached script is disposed and the call is retried once.
 * The Builder collects the units and script-loading options, and the constructor validates the
 * units before loading either script.
 */
package io.toro.martini.throttling;

import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.toro.martini.io.ClassloaderResourceLoader;
import io.toro.martini.io.ResourceLoader;
import io.toro.martini.utils.JsonUtils;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;

final class RedisRollingRateLimitAlgorithm extends AbstractRedisRateLimitAlgorithm {

    private Clock clock;

    private final static String CHECK_TOKEN_SCRIPT_NAME = "rolling-check-remaining-tokens.lua";
    private final static String CONSUME_TOKEN_SCRIPT_NAME = "rolling-consume-token.lua";

    /**
     * Keeps the order returned by RollingInvocationUtils.reverse, so getCapacity and the key and
     * argument arrays all follow that order.
     */
    private final Set<DurationRateUnit> refillIntervals;

    /**
     * Suppliers are asked for the script on each subscription, so a retry after dispose can get a
     * freshly loaded script.
     */
    private final Supplier<RedisLuaScriptLoader.LuaScript> remainingTokenScript;
    private final Supplier<RedisLuaScriptLoader.LuaScript> consumeTokenScript;

    private RedisRollingRateLimitAlgorithm(Builder builder) {
        super(builder);
        List<DurationRateUnit> sortedUnits = RollingInvocationUtils.reverse(builder.refillIntervals);
        // Validation happens before any script loader is built, so invalid units fail construction
        // without touching Redis.
        RollingInvocationUtils.validate(sortedUnits);

        // An injected clock sets the window timestamps sent to the scripts.
        this.clock = builder.clock == null ? Clock.systemDefaultZone() : builder.clock;
        this.refillIntervals = new LinkedHashSet<>(sortedUnits);

        final ResourceLoader resourceLoader = builder.scriptResourceLoader == null ?
            new ClassloaderResourceLoader() : builder.scriptResourceLoader;

        // Both loaders read their script through the same resource loader, which defaults to the
        // class loader.
        RedisLuaScriptLoader.Builder remainingTokenScriptBuilder = new RedisLuaScriptLoader.Builder(getReactiveCommand(),
            () -> resourceLoader.getResourceStream(CHECK_TOKEN_SCRIPT_NAME));

        if(builder.scriptLoadTimeout != null) {
            remainingTokenScriptBuilder.scriptLoadTimeout(builder.scriptLoadTimeout);
        }

        // Without this flag, loading presumably waits until the supplier is first used.
        if(builder.loadScriptEagerly) { remainingTokenScriptBuilder.eagerLoad(); }
        this.remainingTokenScript = remainingTokenScriptBuilder.build();

        RedisLuaScriptLoader.Builder consumeTokenScriptBuilder = new RedisLuaScriptLoader.Builder(getReactiveCommand(),
            () -> resourceLoader.getResourceStream(CONSUME_TOKEN_SCRIPT_NAME));
        if(builder.scriptLoadTimeout != null) { consumeTokenScriptBuilder.scriptLoadTimeout(builder.scriptLoadTimeout); }
        if(builder.loadScriptEagerly) { consumeTokenScriptBuilder.eagerLoad(); }
        this.consumeTokenScript = consumeTokenScriptBuilder.build();
    }

    @Override
    public long getCurrentAvailableToken() {
        // Mono.just evaluates the instant once when the chain is built, so the single retry reuses
        // the same timestamp.
        long value = throwOnTimeout(Mono.zip(Mono.just(Instant.now(clock)), Mono.fromSupplier(remainingTokenScript))
            .flatMapMany(tuple -> {
                Instant instant = tuple.getT1();
                RedisLuaScriptLoader.LuaScript luaScript = tuple.getT2();

                final String[] keys = new String[refillIntervals.size()];
                final String[] args = new String[refillIntervals.size()];
                int index = 0;

                for (DurationRateUnit refillEntry : refillIntervals) {

                    List<String> argsSet = new ArrayList<>();
                    // Window start, e.g. now 10,000,000 ms with a 60 s interval sends 9,940,000.
                    argsSet.add(String.valueOf(instant.minus(refillEntry.getRefillInterval()).toEpochMilli()));
                    argsSet.add(String.valueOf(refillEntry.getCapacity()));

                    // Keys and args share an index, so the script can pair each key with its
                    // unit's arguments by position.
                    keys[index] = generateUniqueId(refillEntry);
                    args[index] = JsonUtils.json(argsSet);
                    index++;
                }
                // A missing script drops the cached sha so the single retry reloads it
                return getReactiveCommand().<Long>evalsha(luaScript.getSha(),
                    ScriptOutputType.INTEGER, keys, args)
                    .doOnError(NO_SCRIPT_EXCEPTION_PREDICATE, t -> luaScript.dispose());
            }).retry(1, NO_SCRIPT_EXCEPTION_PREDICATE).single());

        // Negative script results are reported as zero available tokens.
        return value < 0 ? 0 : value;
    }

    @Override
    public boolean tryConsume() {
        return tryConsume(1);
    }

    @Override
    public boolean tryConsume(long numTokens) {
        // Turns both rejection paths into false, so tryConsume(0) returns false rather than
        // throwing.
        try {
            consume(numTokens);
            return true;
        } catch (RateLimitException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void consume()  {
        consume(1);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public void consume(long numTokens) {
        // Zero or negative counts are rejected before any Redis call.
        if (numTokens <= 0) {
            throw new IllegalArgumentException("Number of token '" + numTokens + "' cannot be lesser or equal to 0");
        }

        // A request above the first unit's capacity can never succeed, so it fails here without a
        // retry instant.
        if (numTokens > getCapacity()) {
            throw new RateLimitException("Number of token '" + numTokens + "' exceeds maximum capacity '" + getCapacity() + "'");
        }

        final List<Object> results = throwOnTimeout(Mono.zip(Mono.just(Instant.now(clock)), Mono.fromSupplier(consumeTokenScript))
            .flatMapMany(tuple -> {
                final Instant now = tuple.getT1();
                final RedisLuaScriptLoader.LuaScript luaScript = tuple.getT2();
                // One random id per call, placed in every unit's arguments so the script sees the
                // same id for all units.
                final String uuid = UUID.randomUUID().toString();
                final String[] args = new String[refillIntervals.size()];
                final String[] keys = new String[refillIntervals.size()];

                Iterator<DurationRateUnit> iterator = refillIntervals.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    DurationRateUnit refillEntry = iterator.next();

                    List<String> argList = new ArrayList<>();
                    argList.add(String.valueOf(now.minus(refillEntry.getRefillInterval()).toEpochMilli()));
                    argList.add(String.valueOf(now.toEpochMilli()));
                    // Whole seconds only, e.g. a 1,500 ms interval is sent as 1.
                    argList.add(String.valueOf(refillEntry.getRefillInterval().getSeconds()));
                    argList.add(String.valueOf(refillEntry.getCapacity()));
                    argList.add(uuid);
                    argList.add(String.valueOf(numTokens));
                    argList.add(refillEntry.getName());

                    args[index] = JsonUtils.json(argList);
                    keys[index] = generateUniqueId(refillEntry);
                    index++;
                }

                return getReactiveCommand()
                    .<List<Object>>evalsha(luaScript.getSha(), ScriptOutputType.MULTI, keys, args)
                    .doOnError(NO_SCRIPT_EXCEPTION_PREDICATE, t -> luaScript.dispose());
            }).retry(1, NO_SCRIPT_EXCEPTION_PREDICATE).single());

        // Script result: [status, message, refill time in epoch millis]
        boolean status = "true".equalsIgnoreCase((String) results.get(0));
        // On success the tokens are taken and nothing is returned.
        if (status) { return; }

        // The refill time is read only on failure and is cast straight to Long, so the script must
        // return an integer there.
        Long timeToRefill = (Long) results.get(2);
        Instant instant = Instant.ofEpochMilli(timeToRefill);
        // The retry hint is the duration from the current instant until the refill instant and is
        // negative if that instant has passed.
        throw new RateLimitException((String) results.get(1))
            .setTryAgainInstant(Duration.between(Instant.now(), instant));
    }

    @Override
    public void resetLimit() {
        final String[] keys = new String[refillIntervals.size()];
        int index = 0;
        for (DurationRateUnit refillEntry : refillIntervals) {
            keys[index++] = generateUniqueId(refillEntry);
        }
        // One DEL removes every unit's key, so all windows restart together.
        throwOnTimeout(getReactiveCommand().del(keys));
    }

    @Override
    public long getCapacity() {
        // Taken from the first unit in iteration order; the set is never empty, because each
        // Builder constructor supplies at least one unit.
        return refillIntervals.iterator().next().getCapacity();
    }

    private String generateUniqueId(DurationRateUnit duration) {
        // E.g. unique id "api", 1 minute and capacity 100 gives "api/60000/100", so units
        // differing in interval or capacity never share a key.
        return getUniqueId() + "/" + duration.getRefillInterval().toMillis() + "/" + duration.getCapacity();
    }

    public final static class Builder extends AbstractRedisRateLimitAlgorithm.Builder<Builder> {
        private boolean loadScriptEagerly;
        private Duration scriptLoadTimeout;
        private Clock clock;
        /**
         * Insertion-ordered and duplicate-free, so adding an equal unit twice has no effect.
         */
        private final Set<DurationRateUnit> refillIntervals;
        private ResourceLoader scriptResourceLoader;

        public Builder(String uniqueId, DurationRateUnit refillInterval, RedisReactiveCommands<String, String> reactiveCommand) {
            super(uniqueId, reactiveCommand);
            this.refillIntervals = new LinkedHashSet<>();
            this.refillIntervals.add(refillInterval);
        }

        public Builder(String uniqueId, Set<DurationRateUnit> units, RedisReactiveCommands<String, String> reactiveCommand) {
            super(uniqueId, reactiveCommand);
            this.refillIntervals = new LinkedHashSet<>(units);
        }

        public Builder refillInterval(DurationRateUnit refillInterval) {
            // Null units are silently ignored, which keeps the chained call from failing.
            if(refillInterval != null) { this.refillIntervals.add(refillInterval); }
            return this;
        }

        public Builder loadScriptEagerly() {
            loadScriptEagerly = true;
            return this;
        }

        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public Builder scriptLoadTimeout(long period, TimeUnit unit) {
            // Converted through whole milliseconds, so 500 microseconds becomes a zero timeout.
            this.scriptLoadTimeout = Duration.ofMillis(unit.toMillis(period));
            return this;
        }

        public Builder scriptLoadTimeout(Duration duration) {
            this.scriptLoadTimeout = duration;
            return this;
        }

        public Builder scriptResourceLoader(ResourceLoader loader) {
            this.scriptResourceLoader = loader;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RedisRollingRateLimitAlgorithm build() {
            return new RedisRollingRateLimitAlgorithm(this);
        }
    }
}
