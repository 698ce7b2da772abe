/*
 * Spreads up to maximumSuccesses successful attempts across participants in rotating order,
 * repeating full passes while at least one attempt succeeds.
 */
package com.selvavio.sync.core;

import java.util.List;
import java.util.function.Predicate;

public final class FairRoundRobin {
    private FairRoundRobin() {
    }

    public static <T> DrainResult drain(
            List<T> participants,
            int cursor,
            int maximumSuccesses,
            Predicate<T> tryOne
    ) {
        if (participants.isEmpty() || maximumSuccesses <= 0) {
            return new DrainResult(0, 0);
        }

        int size = participants.size();
        // floorMod keeps a negative or oversized cursor in range; for example, cursor -1 with 4
        // participants starts at index 3.
        int start = Math.floorMod(cursor, size);
        int successes = 0;
        boolean progressedThisPass;
        do {
            progressedThisPass = false;
            for (int offset = 0; offset < size && successes < maximumSuccesses; offset++) {
                T participant = participants.get((start + offset) % size);
                if (tryOne.test(participant)) {
                    successes++;
                    progressedThisPass = true;
                }
            }
        } while (progressedThisPass && successes < maximumSuccesses);

        // The cursor moves one past the starting index whatever the success count.
        return new DrainResult(successes, (start + 1) % size);
    }

    public record DrainResult(int successes, int nextCursor) {
    }
}
