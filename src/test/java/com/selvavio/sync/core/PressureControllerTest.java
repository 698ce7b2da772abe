/*
 * Each test feeds one controller a scripted run of (writable, pending) ticks and compares the
 * states returned in order, because each state depends on streaks built up by earlier updates.
 */
package com.selvavio.sync.core;

import static com.selvavio.sync.core.PressureState.CRITICAL;
import static com.selvavio.sync.core.PressureState.NORMAL;
import static com.selvavio.sync.core.PressureState.PRESSURE;
import static com.selvavio.sync.core.PressureState.RECOVERY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** PressureController transitions and the PressurePolicy limits per state. */
class PressureControllerTest {
    private final PressureController controller = new PressureController();

    private PressureState step(boolean writable, int pending) {
        // A backlog of 10 is the pressure threshold and 100 the critical one; the last two
        // arguments are both 3, matching the three-tick streaks in the tests below.
        return controller.update(writable, pending, 10, 100, 3, 3);
    }

    @Test
    void consecutiveUnwritableTicksBecomeCritical() {
        // Unwritable ticks with no backlog give PRESSURE; one writable tick breaks the streak and
        // gives RECOVERY, so only the third unwritable tick of the new streak turns CRITICAL.
        assertEquals(List.of(PRESSURE, PRESSURE, RECOVERY, PRESSURE, PRESSURE, CRITICAL),
                List.of(step(false, 0), step(false, 0), step(true, 0),
                        step(false, 0), step(false, 0), step(false, 0)));
    }

    @Test
    void unwritableWithCriticalBacklogIsCriticalAtOnce() {
        assertEquals(CRITICAL, step(false, 100));
    }

    @Test
    void writableBacklogSetsState() {
        // Thresholds are inclusive: 9 is NORMAL, 10 PRESSURE, 100 CRITICAL, and 99 drops straight
        // back to PRESSURE rather than RECOVERY.
        assertEquals(List.of(NORMAL, PRESSURE, CRITICAL, PRESSURE),
                List.of(step(true, 9), step(true, 10), step(true, 100), step(true, 99)));
    }

    @Test
    void recoveryLastsUntilEnoughWritableTicksInARow() {
        step(true, 100);
        // After CRITICAL, calm writable ticks count toward recovery even with a backlog of 9; the
        // third such tick returns NORMAL.
        assertEquals(List.of(RECOVERY, RECOVERY, NORMAL, NORMAL),
                List.of(step(true, 0), step(true, 9), step(true, 0), step(true, 0)));
    }

    @Test
    void softBacklogOrUnwritableTickRestartsRecovery() {
        // A backlog of 10 or an unwritable tick returns PRESSURE and restarts the calm count, so
        // NORMAL comes only after three calm ticks in a row.
        assertEquals(List.of(PRESSURE, RECOVERY, RECOVERY, PRESSURE, RECOVERY, RECOVERY,
                        PRESSURE, RECOVERY, RECOVERY, NORMAL),
                List.of(step(true, 10), step(true, 0), step(true, 0), step(true, 10), step(true, 0),
                        step(true, 0), step(false, 0), step(true, 0), step(true, 0), step(true, 0)));
    }

    @Test
    void onlyRecoveryIsHeldToNormalRate() {
        // RECOVERY gets the first rate, 5; CRITICAL and NORMAL get the second, 20.
        assertEquals(5, PressurePolicy.maximumSends(RECOVERY, 5, 20));
        assertEquals(20, PressurePolicy.maximumSends(CRITICAL, 5, 20));
        assertEquals(20, PressurePolicy.maximumSends(NORMAL, 5, 20));
    }

    @Test
    void onlyCriticalIsCappedToLaneZero() {
        // CRITICAL allows only lane 0; PRESSURE and RECOVERY allow lanes up to 2, the highest
        // priority the queue accepts.
        assertEquals(0, PressurePolicy.maximumPriority(CRITICAL));
        assertEquals(2, PressurePolicy.maximumPriority(PRESSURE));
        assertEquals(2, PressurePolicy.maximumPriority(RECOVERY));
    }
}
