/*
 * Walks AbProfiler through a warmup, a BASELINE phase, a WARMUP_ENFORCE phase and a treatment
 * phase, ending in COMPLETE or CANCELLED. Each advance takes the tick and one ping per player and
 * may return an action the caller must carry out: switching to enforce or restoring the saved
 * mode. Batches count only in measured phases, and status reports remaining ticks, validity notes
 * and reduction percentages.
 */
package com.selvavio.sync.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SyncMode;
import com.selvavio.sync.metrics.AbProfiler.Action;
import com.selvavio.sync.metrics.AbProfiler.Phase;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbProfilerTest {
    private final AbProfiler profiler = new AbProfiler();
    /**
     * step pre-increments this clock, so every advance sees a new tick and status(tick) reads the
     * latest one.
     */
    private long tick;

    private void start(int minimumPlayers) {
        // The 1 gives measured phases of 20 ticks and the 2 gives warmups of 2 ticks, as the
        // counts below show; OFF is the mode returned on cancel.
        profiler.start(tick, 1, 2, minimumPlayers, SyncMode.OFF, true);
    }

    private Action step(int... pings) {
        return profiler.advance(++tick, 1_000_000L, pings);
    }

    private void until(Phase phase, long packets, long bytes, int... pings) {
        // Records one batch before each tick and stops as soon as status reports the wanted phase.
        while (profiler.status(tick).phase() != phase) {
            profiler.recordEncodedBatch(PayloadKind.MEK_TILE, packets, bytes);
            step(pings);
        }
    }

    @Test
    void walksPhasesAndRecordsOnlyMeasuredTicks() {
        start(1);
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            profiler.recordEncodedBatch(PayloadKind.MEK_TILE, 1, 10);
            // A negative packet count adds nothing: the totals below are one packet per measured
            // tick.
            profiler.recordEncodedBatch(PayloadKind.MEK_TILE, -1, 10);
            actions.add(step(30));
        }
        // Ticks run 1 to 60, so index 21 is tick 22, after 2 warmup and 20 baseline ticks; index
        // 43 is tick 44, after another 2 warmup and 20 treatment ticks.
        assertEquals(Action.SWITCH_TO_ENFORCE, actions.get(21));
        assertEquals(Action.RESTORE_MODE, actions.get(43));
        // Every other tick returns NONE, and batches recorded in warmups or after completion are
        // not counted.
        assertEquals(58, actions.stream().filter(a -> a == Action.NONE).count());
        AbProfiler.Status status = profiler.status(tick);
        assertEquals(Phase.COMPLETE, status.phase());
        assertEquals("complete", status.note());
        assertTrue(status.validComparison());
        assertFalse(profiler.active());
        assertEquals(20, status.baseline().ticks());
        assertEquals(20, status.treatment().ticks());
        assertEquals(20, status.baseline().encodedPackets());
        assertEquals(20, status.treatment().encodedPackets());
    }

    @Test
    void completionNotesFlagTooFewPlayersThenNoTraffic() {
        start(2);
        until(Phase.BASELINE, 1, 10, 5, 6);
        // One tick with a single ping lowers the baseline's minimum player count to 1, below the
        // required 2.
        step(5);
        until(Phase.COMPLETE, 1, 10, 5, 6);
        assertEquals("complete but invalid: fewer than required real players", profiler.status(tick).note());
        assertEquals(1, profiler.status(tick).baseline().minimumPlayers());
        start(1);
        until(Phase.WARMUP_ENFORCE, 1, 10, 5);
        // Recording nothing through treatment leaves that phase without traffic, which makes the
        // comparison invalid.
        until(Phase.COMPLETE, 0, 0, 5);
        assertEquals("complete but invalid: no encoded safe Mek traffic in one or both phases",
                profiler.status(tick).note());
        assertFalse(profiler.status(tick).validComparison());
    }

    @Test
    void cancelReturnsSavedModeButRequiresRestoreOnlyWhenActive() {
        // Cancelling while idle needs no restore and reports OBSERVE as the mode, since no run has
        // started.
        assertEquals(new AbProfiler.Restore(false, SyncMode.OBSERVE, false), profiler.cancel("idle"));
        start(1);
        until(Phase.BASELINE, 1, 10, 5);
        step(5);
        // Cancelling an active run requires restoring OFF; a second cancel keeps the mode but no
        // longer requires a restore.
        assertEquals(new AbProfiler.Restore(true, SyncMode.OFF, true), profiler.cancel("stopped"));
        assertEquals(Phase.CANCELLED, profiler.status(tick).phase());
        assertEquals("stopped", profiler.status(tick).note());
        assertEquals(new AbProfiler.Restore(false, SyncMode.OFF, true), profiler.cancel("again"));
        start(1);
        // A new start clears the counts of the cancelled run.
        assertEquals(0, profiler.status(tick).baseline().ticks());
    }

    @Test
    void startRefusedWhileActiveOrWithoutPositiveSeconds() {
        assertThrows(IllegalArgumentException.class, () -> profiler.start(0, 0, 2, 1, SyncMode.OFF, false));
        // Too many seconds overflow the tick count; neither failure leaves the profiler active.
        assertThrows(ArithmeticException.class, () -> profiler.start(0, Integer.MAX_VALUE, 2, 1, SyncMode.OFF, false));
        assertFalse(profiler.active());
        start(1);
        assertThrows(IllegalStateException.class, () -> start(1));
    }

    @Test
    void statusCountsDownRemainingTicks() {
        start(1);
        assertEquals(2, profiler.status(0).remainingTicks());
        // Remaining ticks never go below 0, even past the end of the warmup.
        assertEquals(0, profiler.status(5).remainingTicks());
        until(Phase.BASELINE, 0, 0, 5);
        // Five ticks into the 20-tick baseline, 15 remain.
        assertEquals(15, profiler.status(tick + 5).remainingTicks());
        until(Phase.COMPLETE, 0, 0, 5);
        assertEquals(0, profiler.status(tick).remainingTicks());
    }

    @Test
    void reductionPercentsCompareTreatmentToBaseline() {
        start(1);
        // With nothing recorded the percentage is 0 rather than a division by zero.
        assertEquals(0.0, profiler.status(tick).packetReductionPercent());
        until(Phase.WARMUP_ENFORCE, 20, 5, 5);
        until(Phase.COMPLETE, 15, 15, 5);
        AbProfiler.Status status = profiler.status(tick);
        assertEquals(400, status.baseline().encodedPackets());
        assertEquals(25.0, status.packetReductionPercent());
        // Baseline is 20 ticks of 20 packets and 5 bytes (400 and 100), treatment 20 ticks of 15
        // and 15 (300 and 300), so packets fall (400 - 300) / 400 = 25% and bytes rise (100 - 300)
        // / 100 = -200%.
        assertEquals(-200.0, status.byteReductionPercent());
    }
}
