/*
 * Hands out increasing epoch numbers from one shared counter. Each tracking change stamps its
 * chunk with a fresh epoch and advances the network epoch. A lifecycle change, or a map grown past
 * maximumChunks, drops every chunk stamp so that unknown chunks read 0.
 */
package com.selvavio.sync.core;

import java.util.HashMap;
import java.util.Map;

public final class TrackingEpochTracker {
    private final Map<Long, Long> chunkEpochs = new HashMap<>();
    private int maximumChunks;
    private long nextEpoch = 1;
    private long networkEpoch;

    public TrackingEpochTracker(int maximumChunks) {
        if (maximumChunks < 1) throw new IllegalArgumentException("maximumChunks must be positive");
        this.maximumChunks = maximumChunks;
    }

    public long chunkEpoch(long chunkKey) { return chunkEpochs.getOrDefault(chunkKey, 0L); }
    public long networkEpoch() { return networkEpoch; }

    public boolean setMaximumChunks(int maximumChunks) {
        if (maximumChunks < 1) throw new IllegalArgumentException("maximumChunks must be positive");
        this.maximumChunks = maximumChunks;
        // Lowering the limit below the current entry count triggers the same full reset as a
        // lifecycle change.
        if (chunkEpochs.size() > maximumChunks) {
            lifecycleChanged();
            return true;
        }
        return false;
    }

    public boolean trackingChanged(long chunkKey) {
        // Two epochs are drawn, so the chunk stamp is always below the network epoch: from
        // nextEpoch 5 the chunk gets 5, the network gets 6, and the counter moves to 7.
        chunkEpochs.put(chunkKey, nextEpoch++);
        networkEpoch = nextEpoch++;
        if (chunkEpochs.size() <= maximumChunks) return false;
        // Overflow clears all stamps, including the one just written, and takes a new network
        // epoch; returning true tells the caller a reset happened.
        chunkEpochs.clear();
        networkEpoch = nextEpoch++;
        return true;
    }

    public void lifecycleChanged() {
        chunkEpochs.clear();
        networkEpoch = nextEpoch++;
    }
}
