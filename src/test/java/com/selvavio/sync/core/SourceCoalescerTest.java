/*
 * Exercises SourceCoalescer holding at most three keys, each either pending after a mark or idle
 * after being polled. mark adds or coalesces a pending entry and raises the key's generation;
 * pollDue returns pending entries whose eligible tick has come, spacing each key by its interval
 * measured from its last emission. Idle keys can be evicted to make room, and invalidate forgets a
 * key entirely.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavio.sync.core.SourceCoalescer.MarkResult;
import com.selvavio.sync.core.SourceCoalescer.State;
import java.util.List;
import org.junit.jupiter.api.Test;

class SourceCoalescerTest {
    private final SourceCoalescer<String, String> coalescer = new SourceCoalescer<>(3);

    private MarkResult mark(String key, String marker, long tick, int interval) {
        return coalescer.mark(key, marker, tick, interval);
    }

    private void emit(String key, long tick) {
        // A new key's first mark is due at once, so this records an emission at the given tick.
        mark(key, key, tick, 1);
        assertEquals(key, coalescer.pollDue(tick).key());
    }

    @Test
    void spacingCountsFromLastEmission() {
        emit("a", 100);
        // The idle key becomes pending again, which counts as ADDED rather than COALESCED.
        assertEquals(MarkResult.ADDED, mark("a", "m", 103, 10));
        assertNull(coalescer.pollDue(109));
        // Eligible at 100 + 10 = 110, counted from the emission at 100, not the mark at 103, which
        // would give 113.
        assertEquals(110, coalescer.pollDue(110).nextEligibleTick());
        mark("a", "m", 110, 0);
        // Even with interval 0 a key emitted at tick 110 is not returned again until 111.
        assertNull(coalescer.pollDue(110));
        assertNotNull(coalescer.pollDue(111));
    }

    @Test
    void coalescedMarkKeepsEligibleTickAndTakesNewMarker() {
        emit("a", 100);
        mark("a", "first", 103, 10);
        // The second mark keeps the eligible tick 110 from the first instead of 105 + 50, so the
        // entry is still due at 110.
        assertEquals(MarkResult.COALESCED, mark("a", "second", 105, 50));
        // One emit and two marks make generation 3.
        assertEquals(3, coalescer.generation("a"));
        State<String, String> state = coalescer.pollDue(110);
        // The marker is the latest one; first and last dirty ticks span both marks.
        assertEquals(List.of("second", 103L, 105L),
                List.of(state.marker(), state.firstDirtyTick(), state.lastDirtyTick()));
    }

    @Test
    void newKeyAtCapacityEvictsIdleKeyDirtiedLongestAgo() {
        emit("x", 0);
        mark("x", "x", 1, 100);
        mark("z", "z", 2, 1);
        mark("y", "y", 3, 1);
        coalescer.pollDue(3);
        coalescer.pollDue(3);
        // With x pending until 100 and z and y idle, w evicts z, the idle key dirtied earliest
        // (tick 2 against 3); -1 means z is gone.
        assertEquals(MarkResult.ADDED, mark("w", "w", 4, 1));
        assertEquals(List.of(2L, -1L, 1L, 1L), List.of(coalescer.generation("x"),
                coalescer.generation("z"), coalescer.generation("y"), coalescer.generation("w")));
    }

    @Test
    void newKeyIsRefusedWhenEveryKeyIsPending() {
        coalescer.setMaximumSize(1);
        mark("a", "a", 0, 1);
        // The only key is pending, so nothing can be evicted, yet marking that same key still
        // coalesces.
        assertEquals(MarkResult.FULL, mark("b", "b", 0, 1));
        assertEquals(MarkResult.COALESCED, mark("a", "a", 1, 1));
        assertEquals(-1, coalescer.generation("b"));
    }

    @Test
    void invalidatedKeyStartsFresh() {
        emit("a", 100);
        mark("a", "old", 101, 10);
        assertTrue(coalescer.invalidate("a"));
        assertFalse(coalescer.invalidate("a"));
        assertEquals(MarkResult.ADDED, mark("a", "new", 102, 10));
        // After invalidate the generation restarts at 1 and the old emission no longer spaces the
        // key, so it is due at 102.
        assertEquals(1, coalescer.generation("a"));
        assertEquals("new", coalescer.pollDue(102).marker());
        // The old pending mark went with the invalidation, so nothing else is due.
        assertNull(coalescer.pollDue(200));
    }

    @Test
    void idleKeysCountAsRoom() {
        emit("a", 0);
        mark("b", "b", 1, 1);
        mark("c", "c", 1, 1);
        // Pending b and c plus idle a fill the three slots, and the idle key counts as room for
        // one more.
        assertTrue(coalescer.canAcceptAdditional(1));
        assertFalse(coalescer.canAcceptAdditional(2));
        // Known keys need no room and the duplicate d counts once, so this list needs one slot; d
        // and e need two.
        assertTrue(coalescer.canAccept(List.of("a", "b", "d", "d")));
        assertFalse(coalescer.canAccept(List.of("d", "e")));
        assertThrows(IllegalArgumentException.class, () -> coalescer.canAcceptAdditional(-1));
    }
}
