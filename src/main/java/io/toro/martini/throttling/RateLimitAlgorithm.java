package io.toro.martini.throttling;

/**
 * A rate limit that hands out tokens, one per allowed invocation.
 */
public interface RateLimitAlgorithm {

    /**
     * Returns the number of tokens that can still be consumed.
     * @return The number of tokens that can still be consumed.
     */
    long getCurrentAvailableToken();

    /**
     * Tries to consume a token without throwing an exception when none is left.
     * @return <code>true</code> if consumption was successful and <code>false</code> if it was not.
     */
    boolean tryConsume();

    /**
     * Tries to consume the given number of tokens without throwing an exception when they are not left.
     * @param numTokens The number of tokens to consume.
     * @return <code>true</code> if consumption was successful and <code>false</code> if it was not.
     */
    boolean tryConsume(long numTokens);

    /**
     * Consumes a token.
     * @throws RateLimitException If no token is left.
     */
    void consume();

    /**
     * Consumes the given number of tokens.
     * @param numTokens The number of tokens to consume.
     * @throws RateLimitException If the tokens are not left.
     */
    void consume(long numTokens);

    /**
     * Gives back every consumed token.
     */
    void resetLimit();

    /**
     * Returns the maximum number of tokens that can be consumed at once.
     * @return The maximum number of tokens that can be consumed at once.
     */
    long getCapacity();
}
