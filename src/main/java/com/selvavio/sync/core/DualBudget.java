/*
 * Admits a send only when two token buckets both have room, one counting payloads and one counting
 * estimated bytes. Construction, refill and reconfigure always act on both buckets together.
 */
package com.selvavio.sync.core;

public final class DualBudget {
    private final TokenBucket payloads;
    private final TokenBucket bytes;

    public DualBudget(double payloadRate, double payloadBurst, double byteRate, double byteBurst) {
        payloads = new TokenBucket(payloadRate, payloadBurst);
        bytes = new TokenBucket(byteRate, byteBurst);
    }

    public void reconfigure(double payloadRate, double payloadBurst, double byteRate, double byteBurst) {
        payloads.reconfigure(payloadRate, payloadBurst);
        bytes.reconfigure(byteRate, byteBurst);
    }

    public void refill() {
        payloads.refill();
        bytes.refill();
    }

    public boolean canConsume(int payloadCount, int estimatedBytes) {
        return payloads.canConsume(payloadCount) && bytes.canConsume(estimatedBytes);
    }

    /**
     * Checking both buckets before taking from either means a refusal spends nothing, so a byte
     * shortfall cannot drain payload tokens.
     */
    public boolean tryConsume(int payloadCount, int estimatedBytes) {
        if (!canConsume(payloadCount, estimatedBytes)) {
            return false;
        }
        payloads.tryConsume(payloadCount);
        bytes.tryConsume(estimatedBytes);
        return true;
    }

    /**
     * Fractional tokens are dropped, so 2.7 available reports 2.
     */
    public int availablePayloads() {
        return (int) Math.floor(payloads.available());
    }
}
