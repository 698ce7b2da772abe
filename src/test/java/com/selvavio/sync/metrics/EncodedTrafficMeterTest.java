/*
 * Checks a per-kind count of encoded packets and bytes: sizes of zero or less are dropped, counts
 * made on another thread show up in snapshots, and snapshotInto fills caller arrays indexed by
 * kind ordinal.
 */
package com.selvavio.sync.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.selvavio.sync.core.PayloadKind;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class EncodedTrafficMeterTest {
    private static final int N = PayloadKind.values().length;
    private final EncodedTrafficMeter meter = new EncodedTrafficMeter();

    @Test
    void nonPositiveSizesAreNotCounted() {
        meter.record(PayloadKind.MEK_TILE, 0);
        meter.record(PayloadKind.MEK_TILE, -5);
        meter.record(PayloadKind.MEK_TILE, 7);
        assertEquals(new EncodedTrafficMeter.Snapshot(1, 7), meter.snapshot(PayloadKind.MEK_TILE));
    }

    @Test
    void snapshotsSumEveryThreadsBank() throws InterruptedException {
        meter.record(PayloadKind.MEK_TILE, 10);
        Thread other = new Thread(() -> {
            meter.record(PayloadKind.MEK_TILE, 5);
            meter.record(PayloadKind.NETWORK_SCALE, 3);
        });
        other.start();
        // Joining makes the other thread's records finish before the snapshots read them.
        other.join();
        assertEquals(new EncodedTrafficMeter.Snapshot(2, 15), meter.snapshot(PayloadKind.MEK_TILE));
        long[] packets = new long[N + 1];
        long[] bytes = new long[N + 1];
        // Pre-filling with 99 lets the sums of 3 and 18 prove that every slot other than the two
        // recorded kinds, the spare last one included, was overwritten with zero.
        Arrays.fill(packets, 99);
        Arrays.fill(bytes, 99);
        meter.snapshotInto(packets, bytes);
        int tile = PayloadKind.MEK_TILE.ordinal();
        int scale = PayloadKind.NETWORK_SCALE.ordinal();
        assertEquals(2, packets[tile]);
        assertEquals(15, bytes[tile]);
        assertEquals(1, packets[scale]);
        assertEquals(3, bytes[scale]);
        assertEquals(3, Arrays.stream(packets).sum());
        assertEquals(18, Arrays.stream(bytes).sum());
    }

    @Test
    void snapshotIntoRefusesShortArrays() {
        // An array shorter than the number of kinds is refused, whichever of the two arrays it is.
        assertThrows(IllegalArgumentException.class, () -> meter.snapshotInto(new long[N - 1], new long[N]));
        assertThrows(IllegalArgumentException.class, () -> meter.snapshotInto(new long[N], new long[N - 1]));
    }
}
