/*
 * Runs a timed A/B comparison of server ticks under OBSERVE and then ENFORCE. start saves the mode
 * to restore, and advance, called once per completed tick, walks the phases: warm-up, baseline,
 * warm-up, treatment, complete. It returns actions telling the caller when to switch to ENFORCE
 * and when to restore. Only baseline and treatment ticks and encoded batches are accumulated, each
 * into its own PhaseAccumulator holding tick-time and ping histograms plus per-kind packet and
 * byte totals. status derives averages, percentiles and reduction percentages from these. Mutating
 * methods are synchronized, and phase is volatile so active can read it without the lock.
 */
package com.selvavio.sync.metrics;

import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SyncMode;

import java.util.Arrays;
import java.util.EnumMap;

/** Tick-aligned OBSERVE/ENFORCE comparison with warm-up excluded from both summaries. */
public final class AbProfiler {
    public enum Phase { IDLE, WARMUP_OBSERVE, BASELINE, WARMUP_ENFORCE, TREATMENT, COMPLETE, CANCELLED }
    public enum Action { NONE, SWITCH_TO_ENFORCE, RESTORE_MODE }

    /**
     * Tick-time buckets are 100 µs wide up to 2 s, giving 20,001 buckets; ping buckets are 1 ms
     * wide up to 5000 ms.
     */
    private static final int MSPT_BUCKET_MICROS = 100;
    private static final int MAX_MSPT_MICROS = 2_000_000;
    private static final int MAX_PING_MILLIS = 5_000;

    private volatile Phase phase = Phase.IDLE;
    private long phaseStartedTick;
    private int durationTicks;
    private int warmupTicks;
    private int minimumRealPlayers;
    private SyncMode restoreMode = SyncMode.OBSERVE;
    private boolean restoreOverride;
    private String note = "not started";
    private PhaseAccumulator baseline = new PhaseAccumulator();
    private PhaseAccumulator treatment = new PhaseAccumulator();

    public synchronized void start(long tick, int seconds, int configuredWarmupTicks,
                                   int configuredMinimumRealPlayers, SyncMode previousMode,
                                   boolean previousOverride) {
        // A running session blocks a new one, while a start from COMPLETE or CANCELLED replaces
        // both accumulators with fresh ones.
        if (active()) throw new IllegalStateException("an A/B session is already active");
        if (seconds < 1) throw new IllegalArgumentException("seconds must be positive");
        // Duration is counted in ticks at 20 per second, so 60 seconds gives 1200 ticks;
        // multiplyExact throws rather than wrapping on overflow.
        durationTicks = Math.multiplyExact(seconds, 20);
        warmupTicks = configuredWarmupTicks;
        minimumRealPlayers = configuredMinimumRealPlayers;
        restoreMode = previousMode;
        restoreOverride = previousOverride;
        baseline = new PhaseAccumulator();
        treatment = new PhaseAccumulator();
        phase = Phase.WARMUP_OBSERVE;
        phaseStartedTick = tick;
        note = "warming OBSERVE";
    }

    /** Consume actual result ns and real ping samples recorded for this same completed server tick. */
    public synchronized Action advance(long tick, long tickNanos, int[] realPlayerPings) {
        // The completed tick is part of the interval whose OBSERVE/ENFORCE
        // policy is active. Transitions therefore affect only future ticks.
        if (phase == Phase.BASELINE) baseline.recordTick(tickNanos, realPlayerPings);
        else if (phase == Phase.TREATMENT) treatment.recordTick(tickNanos, realPlayerPings);
        // Elapsed counts from the tick the phase began. With durationTicks 1200 and the baseline
        // started at tick 600, ticks 601 through 1800 are recorded, because each is recorded
        // before the switch check runs.
        long elapsed = tick - phaseStartedTick;
        return switch (phase) {
            case WARMUP_OBSERVE -> {
                if (elapsed >= warmupTicks) {
                    phase = Phase.BASELINE;
                    phaseStartedTick = tick;
                    note = "measuring OBSERVE baseline";
                }
                yield Action.NONE;
            }
            case BASELINE -> {
                if (elapsed >= durationTicks) {
                    phase = Phase.WARMUP_ENFORCE;
                    phaseStartedTick = tick;
                    note = "warming ENFORCE";
                    // Only the action is returned; the caller must perform the actual mode change.
                    yield Action.SWITCH_TO_ENFORCE;
                }
                yield Action.NONE;
            }
            case WARMUP_ENFORCE -> {
                if (elapsed >= warmupTicks) {
                    phase = Phase.TREATMENT;
                    phaseStartedTick = tick;
                    note = "measuring ENFORCE treatment";
                }
                yield Action.NONE;
            }
            case TREATMENT -> {
                if (elapsed >= durationTicks) {
                    phase = Phase.COMPLETE;
                    phaseStartedTick = tick;
                    // Player coverage is checked before traffic, so the note names the first
                    // failing condition.
                    if (!validPlayerCoverage()) {
                        note = "complete but invalid: fewer than required real players";
                    } else if (!hasComparableTraffic()) {
                        note = "complete but invalid: no encoded safe Mek traffic in one or both phases";
                    } else {
                        note = "complete";
                    }
                    // RESTORE_MODE is returned even for an invalid result, so the saved mode is
                    // put back whenever the treatment ends.
                    yield Action.RESTORE_MODE;
                }
                yield Action.NONE;
            }
            // IDLE, COMPLETE and CANCELLED ignore ticks and never request an action.
            default -> Action.NONE;
        };
    }

    public synchronized void recordEncodedBatch(PayloadKind kind, long packets, long bytes) {
        // Empty or negative batches are dropped, as are batches arriving outside the two measuring
        // phases.
        if (packets <= 0 || bytes <= 0) return;
        if (phase == Phase.BASELINE) baseline.recordEncoded(kind, packets, bytes);
        else if (phase == Phase.TREATMENT) treatment.recordEncoded(kind, packets, bytes);
    }

    public synchronized Restore cancel(String reason) {
        boolean wasActive = active();
        // With no active session, required is false, so the caller leaves its mode alone; an
        // active session becomes CANCELLED and asks for the saved mode back.
        if (!wasActive) return new Restore(false, restoreMode, restoreOverride);
        phase = Phase.CANCELLED;
        note = reason;
        return new Restore(true, restoreMode, restoreOverride);
    }

    public synchronized Restore restore() {
        // Unlike cancel, this always marks the restore as required and leaves the phase unchanged.
        return new Restore(true, restoreMode, restoreOverride);
    }

    public boolean active() {
        // Reads the volatile phase once, without the lock, so the four comparisons see a single
        // value.
        Phase current = phase;
        return current == Phase.WARMUP_OBSERVE || current == Phase.BASELINE
                || current == Phase.WARMUP_ENFORCE || current == Phase.TREATMENT;
    }

    public synchronized Status status(long tick) {
        long remaining = switch (phase) {
            // Remaining ticks count down within the current phase only and clamp at 0 once the
            // phase is overdue.
            case WARMUP_OBSERVE, WARMUP_ENFORCE -> Math.max(0L, warmupTicks - (tick - phaseStartedTick));
            case BASELINE, TREATMENT -> Math.max(0L, durationTicks - (tick - phaseStartedTick));
            default -> 0L;
        };
        PhaseSnapshot baselineSnapshot = baseline.snapshot(minimumRealPlayers);
        PhaseSnapshot treatmentSnapshot = treatment.snapshot(minimumRealPlayers);
        // Snapshot coverage also requires at least one recorded tick, which makes this check
        // slightly stricter than the completion check in advance.
        boolean validComparison = baselineSnapshot.validPlayerCoverage()
                && treatmentSnapshot.validPlayerCoverage()
                && baselineSnapshot.encodedPackets() > 0
                && treatmentSnapshot.encodedPackets() > 0;
        return new Status(phase, remaining, minimumRealPlayers, note, baselineSnapshot,
                treatmentSnapshot, validComparison,
                reductionPercent(baselineSnapshot.encodedPackets(),
                        treatmentSnapshot.encodedPackets()),
                reductionPercent(baselineSnapshot.encodedBytes(),
                        treatmentSnapshot.encodedBytes()));
    }

    private boolean validPlayerCoverage() {
        return baseline.minimumPlayers() >= minimumRealPlayers
                && treatment.minimumPlayers() >= minimumRealPlayers;
    }

    private boolean hasComparableTraffic() {
        return baseline.encodedPackets() > 0 && treatment.encodedPackets() > 0;
    }

    private static double reductionPercent(long baseline, long treatment) {
        // Positive values mean ENFORCE sent less: 1000 baseline packets and 400 treatment packets
        // give 60.0. A zero baseline yields 0 instead of dividing by zero.
        return baseline == 0 ? 0.0 : (baseline - treatment) * 100.0 / baseline;
    }

    public record Restore(boolean required, SyncMode mode, boolean hadOverride) {}
    public record Status(Phase phase, long remainingTicks, int requiredPlayers, String note,
                         PhaseSnapshot baseline, PhaseSnapshot treatment,
                         boolean validComparison, double packetReductionPercent,
                         double byteReductionPercent) {}
    public record PhaseSnapshot(long ticks, long encodedPackets, long encodedBytes,
                                double averageMspt, double p95Mspt, double derivedTps,
                                double averagePing, int p95Ping,
                                int minimumPlayers, int maximumPlayers,
                                boolean validPlayerCoverage,
                                EnumMap<PayloadKind, EncodedTrafficMeter.Snapshot> channels) {}

    /**
     * Holds one measuring phase's totals; it is only touched through the outer class's
     * synchronized methods.
     */
    private static final class PhaseAccumulator {
        private final long[] msptHistogram = new long[MAX_MSPT_MICROS / MSPT_BUCKET_MICROS + 1];
        private final long[] pingHistogram = new long[MAX_PING_MILLIS + 1];
        private final long[] packets = new long[PayloadKind.values().length];
        private final long[] bytes = new long[PayloadKind.values().length];
        private long ticks;
        private long totalTickNanos;
        private long pingSamples;
        private long totalPing;
        /**
         * Starts at MAX_VALUE so the first tick sets it; minimumPlayers() reports 0 while no tick
         * has been seen.
         */
        private int minimumPlayers = Integer.MAX_VALUE;
        private int maximumPlayers;

        private void recordTick(long tickNanos, int[] pings) {
            ticks++;
            totalTickNanos += Math.max(0L, tickNanos);
            // Tick time becomes microseconds clamped to [0, 2 s] before bucketing; 12,340,000 ns
            // is 12340 µs and lands in bucket 123.
            int micros = (int) Math.min(MAX_MSPT_MICROS, Math.max(0L, tickNanos / 1_000L));
            msptHistogram[micros / MSPT_BUCKET_MICROS]++;
            // The player count for a tick is the number of ping samples passed in for it.
            minimumPlayers = Math.min(minimumPlayers, pings.length);
            maximumPlayers = Math.max(maximumPlayers, pings.length);
            for (int ping : pings) {
                // Pings are clamped into [0, 5000] ms, so out-of-range values pile into the end
                // buckets and the sum.
                int bounded = Math.max(0, Math.min(MAX_PING_MILLIS, ping));
                pingHistogram[bounded]++;
                pingSamples++;
                totalPing += bounded;
            }
        }

        private void recordEncoded(PayloadKind kind, long encodedPackets, long encodedBytes) {
            packets[kind.ordinal()] += encodedPackets;
            bytes[kind.ordinal()] += encodedBytes;
        }

        private int minimumPlayers() {
            return minimumPlayers == Integer.MAX_VALUE ? 0 : minimumPlayers;
        }

        private PhaseSnapshot snapshot(int requiredPlayers) {
            long encodedPackets = Arrays.stream(packets).sum();
            long encodedBytes = Arrays.stream(bytes).sum();
            double averageMspt = ticks == 0 ? 0.0 : (double) totalTickNanos / ticks / 1_000_000.0;
            // Converts a bucket index to milliseconds at its lower edge, so index 123 reports 12.3
            // ms.
            double p95Mspt = percentile(msptHistogram, 0.95) * MSPT_BUCKET_MICROS / 1_000.0;
            // TPS is 1000 divided by the average tick in ms, capped at 20, so 62.5 ms gives 16.0;
            // with no ticks the average is 0 and TPS reads 20.
            double tps = averageMspt <= 0.0 ? 20.0 : Math.min(20.0, 1_000.0 / averageMspt);
            double averagePing = pingSamples == 0 ? 0.0 : (double) totalPing / pingSamples;
            int p95Ping = percentile(pingHistogram, 0.95);
            int minimum = minimumPlayers();
            EnumMap<PayloadKind, EncodedTrafficMeter.Snapshot> channelSnapshots =
                    new EnumMap<>(PayloadKind.class);
            for (PayloadKind kind : PayloadKind.values()) {
                channelSnapshots.put(kind, new EncodedTrafficMeter.Snapshot(
                        packets[kind.ordinal()], bytes[kind.ordinal()]));
            }
            // Coverage counts as valid only when ticks were recorded and the fewest players seen
            // on any tick meets the requirement.
            return new PhaseSnapshot(ticks, encodedPackets, encodedBytes, averageMspt, p95Mspt,
                    tps, averagePing, p95Ping, minimum, maximumPlayers,
                    ticks > 0 && minimum >= requiredPlayers, channelSnapshots);
        }

        private long encodedPackets() {
            return Arrays.stream(packets).sum();
        }

        private static int percentile(long[] histogram, double percentile) {
            long total = Arrays.stream(histogram).sum();
            if (total == 0) return 0;
            // The target rank is ceil(total × p), at least 1, and the first index whose running
            // count reaches it is returned; with 20 samples at 0.95 that is the bucket holding the
            // 19th smallest.
            long target = Math.max(1, (long) Math.ceil(total * percentile));
            long seen = 0;
            for (int index = 0; index < histogram.length; index++) {
                seen += histogram[index];
                if (seen >= target) return index;
            }
            return histogram.length - 1;
        }
    }
}
