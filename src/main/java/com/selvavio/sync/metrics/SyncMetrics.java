/*
 * Tracks sync pipeline activity: counters per payload kind, global invalid, fail-open and pressure
 * tallies, a ring of per-second hotspot maps keyed by source label, and a ring buffer of scheduler
 * timings. advanceTick turns ticks into seconds at 20 ticks each and rotates the bucket ring,
 * clearing buckets as they are reused. sourceRequested counts into the current bucket, and top
 * sums the most recent buckets into a ranked list. reconfigure reallocates and resets only when a
 * size changes, and reset zeroes everything and restarts the age clock.
 */
package com.selvavio.sync.metrics;

import com.selvavio.sync.config.RuntimeConfig;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.PressureState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SyncMetrics {
    /**
     * One mutable Counters per PayloadKind, created for every constant in the constructor, so
     * get(kind) always finds an entry.
     */
    private final EnumMap<PayloadKind, Counters> counters = new EnumMap<>(PayloadKind.class);

    /**
     * Ring of per-second maps: currentBucket holds the second currentSecond, and stepping back by
     * an offset modulo the length reaches earlier seconds.
     */
    private Map<SourceLabel, Long>[] topBuckets;
    private long[] tickNanos;
    private int maximumTopKeysPerSecond;
    /**
     * Long.MIN_VALUE means no tick has been seen since the last reset, so the next advanceTick
     * anchors the ring instead of rotating it.
     */
    private long currentSecond = Long.MIN_VALUE;
    private int currentBucket;
    /**
     * timingCursor is the next slot of tickNanos to overwrite; timingCount grows until it reaches
     * the array length and then stays there.
     */
    private int timingCursor;
    private int timingCount;
    private long invalidBeforeMaterialize;
    private long invalidBeforeSend;
    private long failOpen;
    private long unknownPassThrough;
    private long pressureTicks;
    private long criticalTicks;
    private long recoveryTicks;
    private int maximumPendingDeliveries;
    private long resetNanos;

    public SyncMetrics(RuntimeConfig.MetricsConfig configuration) {
        for (PayloadKind kind : PayloadKind.values()) {
            this.counters.put(kind, new Counters());
        }
        // allocate must run first, because reset clears the bucket maps and fills the timing array
        // that allocate creates.
        this.allocate(configuration);
        this.reset();
    }

    public void reconfigure(RuntimeConfig.MetricsConfig configuration) {
        // Matching sizes keep existing data; any change drops all metrics, because old buckets and
        // samples cannot be mapped onto arrays of another size.
        if (this.topBuckets.length == configuration.windowSeconds()
                && this.tickNanos.length == configuration.timingSamples()
                && this.maximumTopKeysPerSecond == configuration.maxHotspotKeysPerSecond()) {
            return;
        }
        this.allocate(configuration);
        this.reset();
    }

    private void allocate(RuntimeConfig.MetricsConfig configuration) {
        this.maximumTopKeysPerSecond = configuration.maxHotspotKeysPerSecond();
        // Java cannot create a generic array directly, so a raw Map array is created and cast, and
        // every slot then gets its own empty HashMap.
        @SuppressWarnings("unchecked")
        Map<SourceLabel, Long>[] buckets = (Map<SourceLabel, Long>[])
                new Map<?, ?>[configuration.windowSeconds()];
        this.topBuckets = buckets;
        for (int index = 0; index < this.topBuckets.length; index++) {
            this.topBuckets[index] = new HashMap<>();
        }
        // windowSeconds and timingSamples must be at least 1, because advanceTick, top and
        // schedulerTiming take values modulo these lengths.
        this.tickNanos = new long[configuration.timingSamples()];
    }

    public void advanceTick(long tick) {
        // For example, ticks 40 to 59 all give second 2 and share one bucket.
        long second = tick / 20L;
        // With a window of 60, a first tick in second 2 selects bucket 2.
        if (this.currentSecond == Long.MIN_VALUE) {
            this.currentSecond = second;
            this.currentBucket = Math.floorMod(second, this.topBuckets.length);
            this.topBuckets[this.currentBucket].clear();
            return;
        }
        // If the gap covers the whole window, every bucket is stale, so all are cleared at once
        // rather than stepped through; with window 60, a jump from second 10 to second 75 takes
        // this path.
        if (second - this.currentSecond >= this.topBuckets.length) {
            for (Map<SourceLabel, Long> bucket : this.topBuckets) {
                bucket.clear();
            }
            this.currentSecond = second;
            this.currentBucket = Math.floorMod(second, this.topBuckets.length);
            return;
        }
        // A shorter gap advances one bucket per elapsed second and clears each, so counts from a
        // full window ago do not leak in. A tick from an earlier second leaves the ring unchanged.
        while (this.currentSecond < second) {
            this.currentSecond++;
            this.currentBucket = (this.currentBucket + 1) % this.topBuckets.length;
            this.topBuckets[this.currentBucket].clear();
        }
    }

    public void sourceRequested(PayloadKind kind, String dimension, long chunk) {
        this.counters.get(kind).sourceRequested++;
        // SourceLabel is a record, so equal dimension, chunk and channel give the same map key.
        SourceLabel label = new SourceLabel(dimension, chunk, kind.channel());
        // Before the first advanceTick after a reset, requests are counted into bucket 0.
        Map<SourceLabel, Long> bucket = this.topBuckets[this.currentBucket];
        // Known keys keep counting; new keys are only admitted while the per-second cap allows.
        if (bucket.containsKey(label) || bucket.size() < this.maximumTopKeysPerSecond) {
            bucket.merge(label, 1L, Long::sum);
        }
    }

    public void sourceAccepted(PayloadKind kind) {
        this.counters.get(kind).sourceAccepted++;
    }

    public void sourceReplaced(PayloadKind kind) {
        this.counters.get(kind).sourceReplaced++;
    }

    public void payloadMaterialized(PayloadKind kind) {
        this.counters.get(kind).payloadMaterialized++;
    }

    public void recipientEnqueued(PayloadKind kind) {
        this.counters.get(kind).recipientEnqueued++;
    }

    public void recipientReplaced(PayloadKind kind) {
        this.counters.get(kind).recipientReplaced++;
    }

    public void recipientSent(PayloadKind kind) {
        this.counters.get(kind).recipientSent++;
    }

    public void recipientDeferred(PayloadKind kind) {
        this.counters.get(kind).recipientDeferred++;
    }

    public void directFailOpenSent(PayloadKind kind) {
        this.counters.get(kind).directFailOpenSent++;
    }

    public void invalidBeforeMaterialize() {
        this.invalidBeforeMaterialize++;
    }

    public void invalidBeforeSend() {
        this.invalidBeforeSend++;
    }

    public void failOpen() {
        this.failOpen++;
    }

    public void unknownPassThrough() {
        this.unknownPassThrough++;
    }

    /**
     * States other than the three checked only update the pending-delivery maximum.
     */
    public void pressureTick(PressureState state, int pendingDeliveries) {
        if (state == PressureState.PRESSURE) {
            this.pressureTicks++;
        } else if (state == PressureState.CRITICAL) {
            this.criticalTicks++;
        } else if (state == PressureState.RECOVERY) {
            this.recoveryTicks++;
        }
        this.maximumPendingDeliveries = Math.max(
                this.maximumPendingDeliveries,
                pendingDeliveries
        );
    }

    public CountersSnapshot snapshot(PayloadKind kind) {
        Counters value = this.counters.get(kind);
        return new CountersSnapshot(
                value.sourceRequested,
                value.sourceAccepted,
                value.sourceReplaced,
                value.payloadMaterialized,
                value.recipientEnqueued,
                value.recipientReplaced,
                value.recipientSent,
                value.recipientDeferred,
                value.directFailOpenSent
        );
    }

    public long invalidBeforeMaterializeCount() {
        return this.invalidBeforeMaterialize;
    }

    public long invalidBeforeSendCount() {
        return this.invalidBeforeSend;
    }

    public long invalidSources() {
        return this.invalidBeforeMaterialize + this.invalidBeforeSend;
    }

    public long failOpenCount() {
        return this.failOpen;
    }

    public long unknownPassThroughCount() {
        return this.unknownPassThrough;
    }

    public long pressureTicks() {
        return this.pressureTicks;
    }

    public long criticalTicks() {
        return this.criticalTicks;
    }

    public long recoveryTicks() {
        return this.recoveryTicks;
    }

    public int maximumPendingDeliveries() {
        return this.maximumPendingDeliveries;
    }

    public long ageSeconds() {
        // Whole seconds since the last reset, truncated, and clamped so it is never negative.
        return Math.max(0L, (System.nanoTime() - this.resetNanos) / 1_000_000_000L);
    }

    public void schedulerTiming(long nanos) {
        // Once the buffer is full, the oldest sample is overwritten: with 4 slots, the fifth
        // sample goes into slot 0.
        this.tickNanos[this.timingCursor] = nanos;
        this.timingCursor = (this.timingCursor + 1) % this.tickNanos.length;
        this.timingCount = Math.min(this.timingCount + 1, this.tickNanos.length);
    }

    public TimingSnapshot timings() {
        if (this.timingCount == 0) {
            return new TimingSnapshot(0L, 0L, 0L);
        }
        // Only the first timingCount slots are copied. Before the ring wraps these are exactly the
        // samples written; after it wraps every slot holds a sample, and sorting makes their order
        // irrelevant.
        long[] sorted = new long[this.timingCount];
        System.arraycopy(this.tickNanos, 0, sorted, 0, this.timingCount);
        Arrays.sort(sorted);
        // Each percentile picks the index floor((n-1)*p): with 10 samples, p50 is index 4, p95 is
        // index 8 and the maximum is index 9.
        return new TimingSnapshot(
                sorted[(int) Math.floor((sorted.length - 1) * 0.50D)],
                sorted[(int) Math.floor((sorted.length - 1) * 0.95D)],
                sorted[sorted.length - 1]
        );
    }

    public List<TopEntry> top(int seconds, int limit) {
        // The requested span is clamped to between 1 and the ring length: 0 becomes 1, and 500
        // with a window of 60 becomes 60.
        int window = Math.max(1, Math.min(this.topBuckets.length, seconds));
        Map<SourceLabel, Long> totals = new HashMap<>();
        for (int offset = 0; offset < window; offset++) {
            // floorMod wraps negative indices: with currentBucket 1, offset 3 and length 60, the
            // bucket read is 58.
            int index = Math.floorMod(this.currentBucket - offset, this.topBuckets.length);
            for (Map.Entry<SourceLabel, Long> entry : this.topBuckets[index].entrySet()) {
                totals.merge(entry.getKey(), entry.getValue(), Long::sum);
            }
        }
        List<TopEntry> result = new ArrayList<>(totals.size());
        totals.forEach((label, count) -> result.add(new TopEntry(label, count)));
        // Sorted by count, highest first; the sort is stable, so ties keep the HashMap iteration
        // order, which is unspecified.
        result.sort(Comparator.comparingLong(TopEntry::count).reversed());
        // The result is an unmodifiable copy; a negative limit makes subList throw.
        return result.size() <= limit
                ? List.copyOf(result)
                : List.copyOf(result.subList(0, limit));
    }

    public void reset() {
        this.counters.values().forEach(Counters::reset);
        for (Map<SourceLabel, Long> bucket : this.topBuckets) {
            bucket.clear();
        }
        Arrays.fill(this.tickNanos, 0L);
        // Clearing the anchor makes the next advanceTick re-anchor the ring on its own second.
        this.currentSecond = Long.MIN_VALUE;
        this.currentBucket = 0;
        this.timingCursor = 0;
        this.timingCount = 0;
        this.invalidBeforeMaterialize = 0L;
        this.invalidBeforeSend = 0L;
        this.failOpen = 0L;
        this.unknownPassThrough = 0L;
        this.pressureTicks = 0L;
        this.criticalTicks = 0L;
        this.recoveryTicks = 0L;
        this.maximumPendingDeliveries = 0;
        // ageSeconds measures from this instant.
        this.resetNanos = System.nanoTime();
    }

    public record CountersSnapshot(
            long sourceRequested,
            long sourceAccepted,
            long sourceReplaced,
            long payloadMaterialized,
            long recipientEnqueued,
            long recipientReplaced,
            long recipientSent,
            long recipientDeferred,
            long directFailOpenSent
    ) {
        /**
         * Replaced as a percentage of accepted: 5 replaced against 20 accepted gives 25.0, and no
         * acceptances give 0.0.
         */
        public double sourceReplacementPercent() {
            return this.sourceAccepted == 0L
                    ? 0.0D
                    : this.sourceReplaced * 100.0D / this.sourceAccepted;
        }

        public double recipientReplacementPercent() {
            // The denominator counts replacements as offers too: 30 enqueued and 10 replaced give
            // 10 * 100 / 40 = 25.0.
            long offered = this.recipientEnqueued + this.recipientReplaced;
            return offered == 0L
                    ? 0.0D
                    : this.recipientReplaced * 100.0D / offered;
        }
    }

    public record SourceLabel(String dimension, long chunk, String channel) {
    }

    public record TopEntry(SourceLabel label, long count) {
    }

    public record TimingSnapshot(long p50Nanos, long p95Nanos, long maxNanos) {
    }

    /**
     * Mutable per-kind tallies, read out only through snapshot, which copies them into an
     * immutable record.
     */
    private static final class Counters {
        private long sourceRequested;
        private long sourceAccepted;
        private long sourceReplaced;
        private long payloadMaterialized;
        private long recipientEnqueued;
        private long recipientReplaced;
        private long recipientSent;
        private long recipientDeferred;
        private long directFailOpenSent;

        private void reset() {
            this.sourceRequested = 0L;
            this.sourceAccepted = 0L;
            this.sourceReplaced = 0L;
            this.payloadMaterialized = 0L;
            this.recipientEnqueued = 0L;
            this.recipientReplaced = 0L;
            this.recipientSent = 0L;
            this.recipientDeferred = 0L;
            this.directFailOpenSent = 0L;
        }
    }
}
