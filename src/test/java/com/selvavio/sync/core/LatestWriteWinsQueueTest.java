/*
 * Exercises LatestWriteWinsQueue, a bounded keyed queue split into priority lanes 0 to 2. Offering
 * a key already queued updates it in place, and poll either rotates across lanes or, in
 * overdue-only mode, takes the earliest-enqueued overdue lane head, skipping lanes above the given
 * cap in both cases. Further tests cover a shrunk limit, putting a polled entry back, bulk removal
 * and the age of the oldest entry.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavio.sync.core.LatestWriteWinsQueue.Entry;
import com.selvavio.sync.core.LatestWriteWinsQueue.OfferResult;
import java.util.List;
import org.junit.jupiter.api.Test;

class LatestWriteWinsQueueTest {
    private final LatestWriteWinsQueue<String, String> queue = new LatestWriteWinsQueue<>(10);

    private OfferResult offer(String key, int tick, long deadline, int priority) {
        // Feeds the tick into every numeric field except deadline and priority, and builds the
        // value from key plus tick, so each field of a merged entry shows which offer it came
        // from.
        return queue.offer(key, key + tick, tick, tick, deadline, tick, tick, priority);
    }

    private String poll(long tick, boolean overdueOnly, int maximumPriority) {
        Entry<String, String> entry = queue.poll(tick, overdueOnly, maximumPriority);
        return entry == null ? null : entry.key();
    }

    @Test
    void replacementKeepsPlaceTickPriorityAndEarliestDeadline() {
        assertEquals(OfferResult.ADDED, offer("a", 1, 50, 1));
        offer("b", 2, 50, 1);
        offer("a", 5, 40, 0);
        assertEquals(OfferResult.REPLACED, offer("a", 6, 60, 2));
        assertEquals(2, queue.size());
        Entry<String, String> e = queue.poll(6, false, 2);
        // After offers at ticks 1, 5 and 6, value, generation, epoch and size come from tick 6,
        // enqueue tick 1 and priority 1 stay from the first offer, and the deadline is the
        // earliest of 50, 40 and 60.
        assertEquals(List.of("a6", 6L, 6L, 6, 1L, 1, 40L), List.of(e.value(), e.sourceGeneration(),
                e.trackingEpoch(), e.estimatedBytes(), e.enqueueTick(), e.priority(), e.deadlineTick()));
    }

    @Test
    void onlyNewKeysAreRefusedWhenFull() {
        offer("a", 1, 9, 0);
        offer("b", 1, 9, 0);
        offer("c", 1, 9, 0);
        // Shrinking below the current size drops nothing; new keys are refused until polls bring
        // the size under the limit, while queued keys can still be replaced.
        queue.setMaximumSize(2);
        assertEquals(3, queue.size());
        assertEquals(OfferResult.REPLACED, offer("a", 2, 9, 0));
        queue.poll(2, false, 2);
        // One poll leaves 2 entries, still at the limit, so d is refused; after a second poll
        // there is room.
        assertEquals(OfferResult.FULL, offer("d", 2, 9, 0));
        queue.poll(2, false, 2);
        assertEquals(OfferResult.ADDED, offer("d", 2, 9, 0));
    }

    @Test
    void overduePollTakesEarliestEnqueuedOverdueHead() {
        offer("notDue", 1, 100, 1);
        // Queued behind notDue in lane 1, so this overdue entry is hidden by a head that is not
        // due at tick 20.
        offer("behind", 2, 0, 1);
        offer("x", 5, 10, 0);
        offer("w", 3, 10, 2);
        // Overdue heads are w in lane 2 (enqueued at 3) and x in lane 0 (at 5), so w comes first;
        // lane 1's head is not overdue, leaving notDue and behind queued.
        assertEquals("w", poll(20, true, 2));
        assertEquals("x", poll(20, true, 2));
        assertNull(poll(20, true, 2));
        assertEquals(2, queue.size());
    }

    @Test
    void pollServesLanesInTurn() {
        offer("a", 1, 9, 0);
        offer("b", 1, 9, 0);
        offer("c", 1, 9, 1);
        offer("d", 1, 9, 2);
        // Lanes take turns 0, 1, 2, 0, so b waits behind c and d although it shares lane 0 with a.
        assertEquals(List.of("a", "c", "d", "b"),
                List.of(poll(1, false, 2), poll(1, false, 2), poll(1, false, 2), poll(1, false, 2)));
    }

    @Test
    void priorityCapSkipsHigherLanes() {
        offer("a", 0, 9, 0);
        offer("b", 0, 9, 0);
        offer("two", 0, 0, 2);
        offer("one", 1, 0, 1);
        assertEquals("a", poll(5, false, 2));
        // A cap of 0 limits polling to lane 0, so once that lane is empty the others yield
        // nothing; -1 admits no lane, and a cap above 2 admits all of them.
        assertEquals("b", poll(5, false, 0));
        assertNull(poll(5, false, 0));
        assertNull(poll(5, false, -1));
        assertNull(poll(5, true, 0));
        assertEquals("one", poll(5, true, 1));
        assertEquals("two", poll(5, true, 9));
    }

    @Test
    void restoreFirstPutsEntryAheadAndRefusesReofferedKey() {
        offer("a", 1, 9, 0);
        offer("b", 2, 9, 0);
        Entry<String, String> a = queue.poll(3, false, 2);
        // Puts the polled entry back ahead of b, so the next poll returns that same instance.
        queue.restoreFirst(a);
        assertEquals(2, queue.size());
        assertSame(a, queue.poll(3, false, 2));
        offer("a", 3, 9, 0);
        // Restoring is refused once the same key has been offered again.
        assertThrows(IllegalStateException.class, () -> queue.restoreFirst(a));
    }

    @Test
    void removeIfDropsEntriesFromMapAndLanes() {
        offer("a", 1, 9, 0);
        offer("b", 1, 9, 1);
        offer("c", 1, 9, 1);
        // Removal clears both the key map and the lanes: a re-offered a counts as new, and c is no
        // longer polled from lane 1.
        assertEquals(2, queue.removeIf(e -> !e.key().equals("b")));
        assertEquals(OfferResult.ADDED, offer("a", 2, 9, 0));
        assertEquals(List.of("a", "b"), List.of(poll(2, false, 2), poll(2, false, 2)));
        assertNull(poll(2, false, 2));
    }

    @Test
    void oldestAgeUsesOldestLaneHeadAndNeverGoesNegative() {
        assertEquals(0, queue.oldestAge(10));
        offer("a", 7, 9, 0);
        offer("b", 4, 9, 2);
        // The oldest head was enqueued at tick 4, so the age at tick 10 is 6; at tick 2 it would
        // be -2 and is clamped to 0.
        assertEquals(6, queue.oldestAge(10));
        assertEquals(0, queue.oldestAge(2));
    }

    @Test
    void invalidSizeOrPriorityIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new LatestWriteWinsQueue<String, String>(0));
        assertThrows(IllegalArgumentException.class, () -> queue.setMaximumSize(0));
        assertThrows(IllegalArgumentException.class, () -> offer("a", 1, 9, 3));
        assertThrows(IllegalArgumentException.class, () -> offer("a", 1, 9, -1));
    }
}
