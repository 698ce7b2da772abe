/*
 * Keeps a token count, capped at capacity, that grows by rate on each refill call and falls by
 * each successful consume, so callers refill once per period and then check or spend. The bucket
 * starts full, and negative settings are rejected.
 */
package com.selvavio.sync.core;

public final class TokenBucket {
    private double rate;
    private double capacity;
    private double tokens;

    public TokenBucket(double rate, double capacity) {
        reconfigure(rate, capacity);
        tokens = capacity;
    }

    public void reconfigure(double newRate, double newCapacity) {
        if (newRate < 0 || newCapacity < 0) {
            throw new IllegalArgumentException("Token bucket values must be non-negative");
        }
        rate = newRate;
        capacity = newCapacity;
        // Shrinking capacity clips the stored tokens, while growing it adds none.
        tokens = Math.min(tokens, capacity);
    }

    public void refill() {
        tokens = Math.min(capacity, tokens + rate);
    }

    public boolean canConsume(double amount) {
        // Negative amounts are refused, so a consume can never raise the count.
        return amount >= 0 && tokens >= amount;
    }

    public boolean tryConsume(double amount) {
        if (!canConsume(amount)) return false;
        tokens -= amount;
        return true;
    }

    public double available() {
        return tokens;
    }
}
