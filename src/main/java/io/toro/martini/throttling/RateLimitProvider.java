package io.toro.martini.throttling;

/**
 * Creates the {@link RateLimitAlgorithm} of a throttling rule.
 */
public interface RateLimitProvider {

    /**
     * Generates the {@link RateLimitAlgorithm} that is attached to the given metadata.
     * @param ruleMetadata The metadata that describes the rate limit.
     * @return The {@link RateLimitAlgorithm} or <code>null</code> if the rule does not apply.
     */
    RateLimitAlgorithm create(ThrottlingRuleMetadata ruleMetadata);
}
