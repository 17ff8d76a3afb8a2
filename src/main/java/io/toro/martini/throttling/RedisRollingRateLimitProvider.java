/*
 * Builds a Redis-backed rolling-window rate limiter for each throttling rule, keyed by the id the
 * supplied function derives from the rule metadata. Script options set through the setters are
 * passed to each new builder only when present, so they take effect only for algorithms created
 * after they are set.
 */
package io.toro.martini.throttling;

import io.toro.martini.io.ResourceLoader;

import java.time.Duration;
import java.util.function.Function;

final class RedisRollingRateLimitProvider implements RateLimitProvider {

    private final RedisReactiveCommandsSupplier reactiveCommand;
    private Duration scriptLoadingTimeout;
    private ResourceLoader scriptResourceLoader;
    private boolean loadScriptEagerly;
    private final Function<ThrottlingRuleMetadata, String> uniqueIdProvider;

    public RedisRollingRateLimitProvider(RedisReactiveCommandsSupplier reactiveCommand,
                                         Function<ThrottlingRuleMetadata, String> uniqueIdProvider) {
        this.reactiveCommand = reactiveCommand;
        this.uniqueIdProvider = uniqueIdProvider;
    }

    public RateLimitAlgorithm create(ThrottlingRuleMetadata metadata) {
        // Throws ClassCastException if the rule is not a RollingInvocationRule.
        final RollingInvocationRule rule = (RollingInvocationRule)metadata.getInvocationRule();

        // A rule with no invocation limits yields null instead of an algorithm, so callers must
        // handle null.
        if(rule.getInvocationLimits().isEmpty()) { return null; }
        // The command supplier is queried once per created algorithm.
        final RedisRollingRateLimitAlgorithm.Builder builder =
            new RedisRollingRateLimitAlgorithm.Builder(uniqueIdProvider.apply(metadata), rule.getUnits(), reactiveCommand.get());

        if(loadScriptEagerly) { builder.loadScriptEagerly(); }
        // A null loader or timeout leaves the builder's own defaults in place.
        if(scriptResourceLoader != null) { builder.scriptResourceLoader(scriptResourceLoader); }
        if(scriptLoadingTimeout != null) { builder.scriptLoadTimeout(scriptLoadingTimeout); }

        return builder.build();
    }

    public void setScriptResourceLoader(ResourceLoader scriptResourceLoader) {
        this.scriptResourceLoader = scriptResourceLoader;
    }

    public void setLoadScriptEagerly(boolean loadScriptEagerly) {
        this.loadScriptEagerly = loadScriptEagerly;
    }

    public void setScriptLoadingTimeout(Duration scriptLoadingTimeout) {
        this.scriptLoadingTimeout = scriptLoadingTimeout;
    }
}
