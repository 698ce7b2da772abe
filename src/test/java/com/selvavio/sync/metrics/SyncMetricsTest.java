/*
 * Checks the sync metrics collector. Requested sources are counted per dimension in a ring of
 * 20-tick buckets, and top(seconds, limit) sums the newest buckets, with the window clamped
 * between one and the ring size, highest count first. It also checks a per-bucket cap on distinct
 * keys, a fixed ring of timings read as percentiles, and per-state pressure counts. Reconfigure
 * drops all data when the window, the key cap or the sample count changes.
 */
package com.selvavio.sync.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.selvavio.sync.config.RuntimeConfig.MetricsConfig;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.PressureState;
import org.junit.jupiter.api.Test;

class SyncMetricsTest {
    private static final PayloadKind K = PayloadKind.MEK_TILE;

    private static MetricsConfig config(int window, int keys, int samples) {
        return new MetricsConfig(window, keys, samples, 60, 10, 20, 40, 2);
    }

    private static void request(SyncMetrics m, String... dimensions) {
        for (String dimension : dimensions) m.sourceRequested(K, dimension, 0);
    }

    private static String top(SyncMetrics m, int seconds) {
        return m.top(seconds, 10).stream().map(e -> e.label().dimension() + e.count()).toList().toString();
    }

    @Test
    void firstTickAnchorsRingAndClearsItsBucket() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        request(m, "z");
        // Tick 60 is second 3, and the request made before any tick is gone, so the first tick
        // starts the ring with a cleared bucket.
        m.advanceTick(60);
        assertEquals("[]", top(m, 3));
    }

    @Test
    void topWalksBackAcrossBucketsWithClampedWindow() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        m.advanceTick(40);
        request(m, "a", "a");
        m.advanceTick(59);
        request(m, "a");
        m.advanceTick(60);
        request(m, "b", "b");
        m.advanceTick(80);
        request(m, "c");
        // Ticks 40 and 59 fall in second 2, tick 60 in second 3 and tick 80 in second 4, so one
        // second shows c, two add b, and three add a's three requests.
        assertEquals("[c1]", top(m, 1));
        assertEquals("[b2, c1]", top(m, 2));
        assertEquals("[a3, b2, c1]", top(m, 3));
        // A window of 99 is clamped to the 3 kept, and 0 is raised to 1.
        assertEquals("[a3, b2, c1]", top(m, 99));
        assertEquals("[c1]", top(m, 0));
        assertEquals(2, m.top(3, 2).size());
    }

    @Test
    void skippedSecondsClearTheirBucketsAndEarlierSecondsKeepCounting() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        m.advanceTick(0);
        request(m, "a");
        m.advanceTick(20);
        request(m, "b");
        m.advanceTick(40);
        request(m, "c");
        // Seconds 3 and 4 reuse the buckets of a and b, while c in second 2 stays in view.
        m.advanceTick(80);
        assertEquals("[c1]", top(m, 3));
        // A tick behind the last one clears nothing, and d's requests still count alongside c.
        m.advanceTick(0);
        request(m, "d", "d");
        assertEquals("[d2, c1]", top(m, 3));
    }

    @Test
    void gapAsLongAsWindowClearsEverything() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        m.advanceTick(0);
        request(m, "a");
        m.advanceTick(20);
        request(m, "b");
        // Second 4 is three past second 1, a full window, so every bucket is cleared.
        m.advanceTick(80);
        assertEquals("[]", top(m, 3));
        request(m, "c");
        m.advanceTick(100);
        request(m, "d", "d");
        assertEquals("[d2, c1]", top(m, 3));
    }

    @Test
    void keyCapAdmitsOnlyKnownKeysOnceFull() {
        SyncMetrics m = new SyncMetrics(config(3, 2, 10));
        m.advanceTick(0);
        // With a cap of two keys, c is not listed but a counts again; the per-kind total still
        // counts all four requests.
        request(m, "a", "b", "c", "a");
        assertEquals("[a2, b1]", top(m, 1));
        assertEquals(4, m.snapshot(K).sourceRequested());
        m.advanceTick(20);
        request(m, "c");
        assertEquals("[c1]", top(m, 1));
    }

    @Test
    void timingPercentilesOverRingThatOverwritesOldest() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        assertEquals(new SyncMetrics.TimingSnapshot(0, 0, 0), m.timings());
        m.schedulerTiming(1000);
        // The eleventh sample overwrites the 1000 in a ring of ten; of 10..100 sorted, 50, 90 and
        // 100 are the 5th, 9th and largest.
        for (long nanos : new long[] {100, 30, 70, 10, 90, 50, 20, 80, 40, 60}) m.schedulerTiming(nanos);
        assertEquals(new SyncMetrics.TimingSnapshot(50, 90, 100), m.timings());
    }

    @Test
    void pressureTicksCountPerStateAndPendingPeakOnlyRises() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        m.pressureTick(PressureState.NORMAL, 5);
        m.pressureTick(PressureState.PRESSURE, 9);
        m.pressureTick(PressureState.CRITICAL, 3);
        // NORMAL ticks count nowhere, and the pending peak stays at 9 after lower values.
        m.pressureTick(PressureState.CRITICAL, 0);
        m.pressureTick(PressureState.RECOVERY, 1);
        assertEquals(1, m.pressureTicks());
        assertEquals(2, m.criticalTicks());
        assertEquals(1, m.recoveryTicks());
        assertEquals(9, m.maximumPendingDeliveries());
    }

    private static String fillAndReconfigure(SyncMetrics m, MetricsConfig next) {
        m.advanceTick(0);
        request(m, "a");
        m.sourceAccepted(K);
        m.schedulerTiming(5);
        m.pressureTick(PressureState.PRESSURE, 4);
        m.failOpen();
        m.reconfigure(next);
        // Reports the top size, largest timing, pressure ticks, pending peak, accepted count and
        // fail-open count after one round of recording and a reconfigure.
        return m.top(3, 10).size() + " " + m.timings().maxNanos() + " " + m.pressureTicks() + " "
                + m.maximumPendingDeliveries() + " " + m.snapshot(K).sourceAccepted() + " " + m.failOpenCount();
    }

    @Test
    void reconfigureKeepsDataUnlessASizeChanges() {
        SyncMetrics m = new SyncMetrics(config(3, 10, 10));
        // Only the five fixed fields differ, so all data survives; each later line changes one
        // size field and finds everything zeroed.
        assertEquals("1 5 1 4 1 1", fillAndReconfigure(m, new MetricsConfig(3, 10, 10, 1, 1, 1, 1, 1)));
        assertEquals("0 0 0 0 0 0", fillAndReconfigure(m, config(4, 10, 10)));
        assertEquals("0 0 0 0 0 0", fillAndReconfigure(m, config(4, 11, 10)));
        assertEquals("0 0 0 0 0 0", fillAndReconfigure(m, config(4, 11, 11)));
    }

    @Test
    void replacementPercents() {
        SyncMetrics.CountersSnapshot some = new SyncMetrics.CountersSnapshot(0, 200, 50, 0, 30, 10, 0, 0, 0);
        assertEquals(25.0, some.sourceReplacementPercent());
        assertEquals(25.0, some.recipientReplacementPercent());
        SyncMetrics.CountersSnapshot none = new SyncMetrics.CountersSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0.0, none.sourceReplacementPercent());
        assertEquals(0.0, none.recipientReplacementPercent());
    }
}
