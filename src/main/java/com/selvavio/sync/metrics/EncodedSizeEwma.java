/*
 * Tracks, for each payload kind, an exponentially weighted average of encoded bytes per packet,
 * plus cumulative packet and byte counts. The average is updated once per batch with weight alpha.
 * estimate returns the caller's initial value until a kind's first batch arrives.
 */
package com.selvavio.sync.metrics;

import com.selvavio.sync.core.PayloadKind;

import java.util.EnumMap;

public final class EncodedSizeEwma {
    private final EnumMap<PayloadKind, State> states = new EnumMap<>(PayloadKind.class);
    private double alpha;

    public EncodedSizeEwma(int alphaPercent) {
        for (PayloadKind kind : PayloadKind.values()) states.put(kind, new State());
        reconfigure(alphaPercent);
    }

    public void reconfigure(int alphaPercent) {
        if (alphaPercent < 1 || alphaPercent > 100) {
            throw new IllegalArgumentException("alphaPercent must be in [1, 100]");
        }
        // Percent 1..100 maps to weight 0.01..1.0; at 100 only the latest batch counts.
        alpha = alphaPercent / 100.0;
    }

    public void recordBatch(PayloadKind kind, long packets, long bytes) {
        if (packets <= 0 || bytes <= 0) return;
        State state = states.get(kind);
        double batchAverage = (double) bytes / packets;
        // The first batch seeds the average directly, and later ones blend in: alpha 0.25, an old
        // value of 100 and a batch average of 200 give 125. Each batch weighs the same whatever
        // its packet count.
        state.value = state.samples == 0 ? batchAverage : alpha * batchAverage + (1.0 - alpha) * state.value;
        state.samples += packets;
        state.bytes += bytes;
    }

    public int estimate(PayloadKind kind, int initialValue) {
        State state = states.get(kind);
        if (state.samples == 0) return initialValue;
        // Rounded up and floored at 1, so the estimate never reports zero bytes.
        return Math.max(1, (int) Math.ceil(state.value));
    }

    public Snapshot snapshot(PayloadKind kind, int initialValue) {
        State state = states.get(kind);
        return new Snapshot(estimate(kind, initialValue), state.samples, state.bytes);
    }

    public record Snapshot(int estimateBytes, long samples, long observedBytes) {}

    private static final class State {
        private double value;
        private long samples;
        private long bytes;
    }
}
