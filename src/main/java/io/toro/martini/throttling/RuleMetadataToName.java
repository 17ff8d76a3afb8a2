package io.toro.martini.throttling;

import java.util.function.Function;

public final class RuleMetadataToName implements Function<ThrottlingRuleMetadata, String> {

    private boolean hash;

    @Override
    public String apply(ThrottlingRuleMetadata metadata) {
        // Wrapping the name in braces makes it a Redis Cluster hash tag
        if(hash) {
            return "{" + metadata.getName() + "}:";
        }

        return metadata.getName();
    }

    public void setHash(boolean hash) {
        this.hash = hash;
    }
}
