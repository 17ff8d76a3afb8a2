package io.toro.martini.throttling;

import io.toro.martini.io.ResourceLoader;

import java.time.DayOfWeek;
import java.time.Duration;
import java.util.function.Function;

/**
 * Implementation of the {@link RateLimitProvider} that renders the {@link RedisCalendarRateLimitingAlgorithm} rate
 * limit algorithms.
 */
final class RedisCalendarRateLimitProvider implements RateLimitProvider {

    private final RedisReactiveCommandsSupplier reactiveCommand;

    private Duration scriptLoadingTimeout;

    private ResourceLoader scriptResourceLoader;

    private boolean loadScriptEagerly;

    private DayOfWeek firstDayOfWeek;

    private final Function<ThrottlingRuleMetadata, String> uniqueIdProvider;

    /**
     * Constructor that takes the reactive Redis command supplier and the function that derives the unique ID
     * of a rule from its metadata.
     * @param reactiveCommand The supplier of the reactive Redis commands.
     * @param uniqueIdProvider The function that returns the unique ID for the given rule metadata.
     */
    public RedisCalendarRateLimitProvider(RedisReactiveCommandsSupplier reactiveCommand,
                                          Function<ThrottlingRuleMetadata, String> uniqueIdProvider) {
        this.reactiveCommand = reactiveCommand;
        this.uniqueIdProvider = uniqueIdProvider;
    }

    /**
     * Generates the {@link RateLimitAlgorithm} that is attached to the given metadata.
     * @param ruleMetadata The metadata that describes the rate limit.
     * @return The {@link RateLimitAlgorithm} or <code>null</code> if the rule does not apply.
     */
    public RateLimitAlgorithm create(ThrottlingRuleMetadata ruleMetadata) {
        // Throws ClassCastException when the rule metadata carries any other kind of invocation
        // rule.
        CalendarInvocationRule invocationRule = (CalendarInvocationRule) ruleMetadata.getInvocationRule();

        // A rule without limits yields no algorithm, so callers of this method must handle a null
        // result.
        if (invocationRule.getInvocationLimits().isEmpty())
            return null;

        // A fresh command object is taken from the supplier for each created algorithm.
        RedisCalendarRateLimitingAlgorithm.Builder builder = new RedisCalendarRateLimitingAlgorithm.Builder(
                uniqueIdProvider.apply(ruleMetadata),
                invocationRule.getUnits(),
                reactiveCommand.get());

        // Each optional setting is passed on only when it was configured. Otherwise the
        // algorithm's own defaults apply: lazy script loading, the classloader resource loader,
        // and the default week start.
        if (loadScriptEagerly)
            builder.loadScriptEagerly();

        // The setters are read on every call, so a change affects only algorithms created
        // afterwards.
        if (scriptResourceLoader != null)
            builder.scriptResourceLoader(scriptResourceLoader);

        if (scriptLoadingTimeout != null)
            builder.scriptLoadTimeout(scriptLoadingTimeout);

        if (firstDayOfWeek != null)
            builder.firstDayOfWeek(firstDayOfWeek);

        return builder.build();
    }

    /**
     * Sets the resource loader that will load Redis LUA script files.
     * @param scriptResourceLoader The resource loader that will load Redis LUA script files.
     */
    public void setScriptResourceLoader(ResourceLoader scriptResourceLoader) {
        this.scriptResourceLoader = scriptResourceLoader;
    }

    /**
     * Sets whether to load the Redis LUA scripts eagerly with each algorithm creation.
     * @param loadScriptEagerly Whether to load the Redis LUA scripts eagerly.
     */
    public void setLoadScriptEagerly(boolean loadScriptEagerly) {
        this.loadScriptEagerly = loadScriptEagerly;
    }

    /**
     * Sets the timeout force when calling the SCRIPT LOAD command on the Redis instance for the first time.
     * @param scriptLoadingTimeout The timeout force when calling the SCRIPT LOAD command.
     */
    public void setScriptLoadingTimeout(Duration scriptLoadingTimeout) {
        this.scriptLoadingTimeout = scriptLoadingTimeout;
    }

    /**
     * Sets the first day of the week.
     * @param firstDayOfWeek The day to set as the first day of the week.
     */
    public void setFirstDayOfWeek(DayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }
}
