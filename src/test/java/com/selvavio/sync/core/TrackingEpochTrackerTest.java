/*
 * Checks TrackingEpochTracker with a two-chunk limit: each tracking change gives the chunk a
 * higher epoch, the network epoch stays above every chunk epoch issued so far, and going over or
 * shrinking below the limit forgets all chunk epochs and raises the network epoch.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackingEpochTrackerTest {
    private final TrackingEpochTracker tracker = new TrackingEpochTracker(2);

    @Test
    void epochsRiseAndNetworkEpochExceedsChunkEpochs() {
        // An unseen chunk reads epoch 0, and the first change returns false because the limit is
        // not exceeded.
        assertEquals(0, tracker.chunkEpoch(7));
        assertFalse(tracker.trackingChanged(7));
        long first = tracker.networkEpoch();
        assertTrue(tracker.chunkEpoch(7) > 0 && first > tracker.chunkEpoch(7));
        tracker.trackingChanged(7);
        assertTrue(tracker.chunkEpoch(7) > first && tracker.networkEpoch() > tracker.chunkEpoch(7));
    }

    @Test
    void overflowClearsChunksAndIssuesNewerNetworkEpoch() {
        tracker.trackingChanged(1);
        tracker.trackingChanged(2);
        // Changing a chunk already tracked adds no entry, so two chunks stay within the limit.
        assertFalse(tracker.trackingChanged(1));
        long before = tracker.networkEpoch();
        // A third chunk goes over the limit: true is returned and every chunk, the new one
        // included, reads epoch 0.
        assertTrue(tracker.trackingChanged(3));
        assertEquals(0, tracker.chunkEpoch(1) + tracker.chunkEpoch(2) + tracker.chunkEpoch(3));
        assertTrue(tracker.networkEpoch() > before);
    }

    @Test
    void shrinkingBelowSizeClearsChunks() {
        tracker.trackingChanged(1);
        tracker.trackingChanged(2);
        assertFalse(tracker.setMaximumChunks(2));
        long before = tracker.networkEpoch();
        // A limit equal to the current size keeps the chunks; one below it clears them as an
        // overflow does.
        assertTrue(tracker.setMaximumChunks(1));
        assertEquals(0, tracker.chunkEpoch(1) + tracker.chunkEpoch(2));
        assertTrue(tracker.networkEpoch() > before);
        assertThrows(IllegalArgumentException.class, () -> tracker.setMaximumChunks(0));
    }
}
