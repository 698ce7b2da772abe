/*
 * Drives FairRoundRobin.drain with a scripted callback: the map holds how many successes each
 * participant has left, and the list records the order of successes. Each test checks that order
 * together with the returned DrainResult of success count and next cursor.
 */
package com.selvavio.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavio.sync.core.FairRoundRobin.DrainResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class FairRoundRobinTest {
    private final Map<String, Integer> left = new HashMap<>();
    private final List<String> served = new ArrayList<>();
    private int calls;

    private boolean tryOne(String participant) {
        // A drain that keeps calling after every participant fails trips this on the fiftieth call
        // instead of looping forever.
        assertTrue(++calls < 50, "drain did not stop");
        // merge subtracts one per call; a participant with no entry starts at -1, so it always
        // fails.
        if (left.merge(participant, -1, Integer::sum) < 0) {
            return false;
        }
        served.add(participant);
        return true;
    }

    @Test
    void passesRepeatOneSuccessEachUntilNoProgress() {
        left.putAll(Map.of("a", 3, "b", 2));
        // Cursor 1 starts at b. Passes serve b,a then b,a then a alone, and the fourth pass has no
        // success, so the drain stops at 5; the cursor returned is 2, one past the start.
        DrainResult result = FairRoundRobin.drain(List.of("a", "b", "c"), 1, 10, this::tryOne);
        assertEquals(List.of("b", "a", "b", "a", "a"), served);
        assertEquals(new DrainResult(5, 2), result);
    }

    @Test
    void drainStopsAtMaximumSuccessesMidPass() {
        left.putAll(Map.of("a", 5, "b", 5, "c", 5));
        // The cap of 4 ends the drain right after the fourth success, partway through the second
        // pass.
        assertEquals(4, FairRoundRobin.drain(List.of("a", "b", "c"), 0, 4, this::tryOne).successes());
        assertEquals(List.of("a", "b", "c", "a"), served);
    }

    @Test
    void cursorMovesOneStepFromWrappedStart() {
        left.putAll(Map.of("a", 1, "d", 1));
        // -1 wraps to index 3, so d goes first and the cursor returned is 0; 6 wraps to index 2,
        // giving cursor 3 although nothing succeeds.
        assertEquals(new DrainResult(2, 0), FairRoundRobin.drain(List.of("a", "b", "c", "d"), -1, 5, this::tryOne));
        assertEquals(List.of("d", "a"), served);
        assertEquals(new DrainResult(0, 3), FairRoundRobin.drain(List.of("a", "b", "c", "d"), 6, 5, this::tryOne));
    }

    @Test
    void emptyListGivesCursorZero() {
        // With no participants the cursor is 0 whatever was passed in.
        assertEquals(new DrainResult(0, 0), FairRoundRobin.drain(List.of(), 3, 5, this::tryOne));
    }
}
