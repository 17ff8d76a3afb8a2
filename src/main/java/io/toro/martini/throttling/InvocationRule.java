package io.toro.martini.throttling;

import java.util.Map;

/**
 * The invocation limits of a throttling rule.
 */
public interface InvocationRule {

    /**
     * Returns the number of invocations allowed per period.
     * @return The number of invocations allowed, keyed by their period.
     */
    Map<?, Long> getInvocationLimits();
}
