/*
 * Checks a per-kind smoothed average of bytes per packet: an unknown kind returns the fallback,
 * the first batch seeds the average, each later batch moves it once by alpha percent toward that
 * batch's own mean, and estimates round up.
 */
package com.selvavio.sync.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.selvavio.sync.core.PayloadKind;
import org.junit.jupiter.api.Test;

class EncodedSizeEwmaTest {
    private static final PayloadKind K = PayloadKind.MEK_TILE;

    @Test
    void firstBatchSeedsThenEachBatchWeighsOnce() {
        EncodedSizeEwma ewma = new EncodedSizeEwma(25);
        assertEquals(77, ewma.estimate(K, 77));
        ewma.recordBatch(K, 1, 100);
        assertEquals(100, ewma.estimate(K, 77));
        // The mean of 10,000 / 50 = 200 moves the average a quarter of the way from 100, giving
        // 125 in one step; the snapshot also totals 51 packets and 10,100 bytes.
        ewma.recordBatch(K, 50, 10_000);
        assertEquals(new EncodedSizeEwma.Snapshot(125, 51, 10_100), ewma.snapshot(K, 77));
        assertEquals(9, ewma.estimate(PayloadKind.NETWORK_SCALE, 9));
    }

    @Test
    void estimateRoundsUp() {
        EncodedSizeEwma ewma = new EncodedSizeEwma(50);
        // This seeding batch of 10 bytes over 3 packets has a mean of 3.33, which estimates as 4.
        ewma.recordBatch(K, 3, 10);
        assertEquals(4, ewma.estimate(K, 1));
    }

    @Test
    void nonPositiveBatchesAreIgnored() {
        EncodedSizeEwma ewma = new EncodedSizeEwma(50);
        ewma.recordBatch(K, 0, 10);
        ewma.recordBatch(K, 5, 0);
        ewma.recordBatch(K, -1, -1);
        assertEquals(new EncodedSizeEwma.Snapshot(7, 0, 0), ewma.snapshot(K, 7));
    }

    @Test
    void alphaMustBeOneToHundred() {
        assertThrows(IllegalArgumentException.class, () -> new EncodedSizeEwma(0));
        assertThrows(IllegalArgumentException.class, () -> new EncodedSizeEwma(101));
        EncodedSizeEwma ewma = new EncodedSizeEwma(1);
        assertThrows(IllegalArgumentException.class, () -> ewma.reconfigure(101));
        // At alpha 100 each batch replaces the average, so 300 wins.
        ewma.reconfigure(100);
        ewma.recordBatch(K, 1, 100);
        ewma.recordBatch(K, 1, 300);
        assertEquals(300, ewma.estimate(K, 1));
    }
}
