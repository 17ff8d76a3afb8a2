package io.toro.martini.throttling;

/**
 * Describes a throttling rule: its name and its invocation rule.
 */
public final class ThrottlingRuleMetadata {

    private final String name;

    private final InvocationRule invocationRule;

    /**
     * Constructor that takes the rule's name and invocation rule.
     * @param name The name of the rule.
     * @param invocationRule The invocation rule.
     */
    public ThrottlingRuleMetadata(String name, InvocationRule invocationRule) {
        this.name = name;
        this.invocationRule = invocationRule;
    }

    /**
     * Returns the name of the rule.
     * @return The name of the rule.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the invocation rule.
     * @return The invocation rule.
     */
    public InvocationRule getInvocationRule() {
        return invocationRule;
    }
}
