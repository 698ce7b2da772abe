/*
 * A TokenBucket takes a per-refill amount and a capacity, and each refill adds that amount up to
 * the capacity. DualBudget pairs a payload bucket with a byte bucket and spends only when both can
 * cover the request, reporting whole payloads.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** TokenBucket and the DualBudget built from two of them. */
class TokenBucketTest {
    @Test
    void startsFullAndRefillIsCappedAtCapacity() {
        TokenBucket bucket = new TokenBucket(3, 5);
        // A new bucket starts full at its capacity of 5.
        assertTrue(bucket.tryConsume(5));
        assertFalse(bucket.tryConsume(1));
        bucket.refill();
        assertEquals(3, bucket.available());
        // 3 + 3 = 6 is clipped to the capacity of 5.
        bucket.refill();
        assertEquals(5, bucket.available());
    }

    @Test
    void reconfigureClipsTokensAndAddsNone() {
        TokenBucket bucket = new TokenBucket(1, 10);
        // Lowering the capacity to 4 clips the 10 tokens; raising it to 8 afterwards leaves 4, as
        // reconfigure adds no tokens.
        bucket.reconfigure(1, 4);
        assertEquals(4, bucket.available());
        bucket.reconfigure(1, 8);
        assertEquals(4, bucket.available());
    }

    @Test
    void negativeValuesAreRefused() {
        TokenBucket bucket = new TokenBucket(1, 2);
        // A negative request is refused without changing the balance.
        assertFalse(bucket.tryConsume(-1));
        assertEquals(2, bucket.available());
        assertThrows(IllegalArgumentException.class, () -> new TokenBucket(-1, 2));
        assertThrows(IllegalArgumentException.class, () -> bucket.reconfigure(1, -2));
    }

    @Test
    void dualBudgetRefusalSpendsNeitherBucket() {
        DualBudget budget = new DualBudget(1, 3, 10, 50);
        // 60 bytes exceed the byte capacity of 50 and 4 payloads exceed 3; the payload count stays
        // at 3, so neither refusal spent anything.
        assertFalse(budget.tryConsume(1, 60));
        assertFalse(budget.tryConsume(4, 50));
        assertEquals(3, budget.availablePayloads());
        assertTrue(budget.tryConsume(1, 50));
        assertEquals(2, budget.availablePayloads());
    }

    @Test
    void dualBudgetRefillsBothAndRoundsPayloadsDown() {
        // Payload capacity 2.7 reports 2. Spending 2 payloads and all 10 bytes leaves 0.7 and 0; a
        // refill adds 1 and 5, giving 1.7 payloads, reported as 1, and 5 bytes, so 6 bytes do not
        // fit.
        DualBudget budget = new DualBudget(1, 2.7, 5, 10);
        assertEquals(2, budget.availablePayloads());
        assertTrue(budget.tryConsume(2, 10));
        budget.refill();
        assertEquals(1, budget.availablePayloads());
        assertTrue(budget.canConsume(1, 5));
        assertFalse(budget.canConsume(1, 6));
    }
}
