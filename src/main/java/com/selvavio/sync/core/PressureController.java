/*
 * Moves between four pressure states based on writability and the pending count, keeping counts of
 * consecutive unwritable and calm calls between updates.
 */
package com.selvavio.sync.core;

public final class PressureController {
    private PressureState state = PressureState.NORMAL;
    private int unwritableTicks;
    private int recoveryTicks;

    public PressureState update(
            boolean writable,
            int pending,
            int softPending,
            int criticalPending,
            int criticalUnwritableTicks,
            int recoveryWritableTicks
    ) {
        // When unwritable, the state becomes CRITICAL once the consecutive count reaches its limit
        // or pending is critical, and PRESSURE otherwise; recovery progress restarts.
        if (!writable) {
            unwritableTicks++;
            recoveryTicks = 0;
            state = unwritableTicks >= criticalUnwritableTicks || pending >= criticalPending
                    ? PressureState.CRITICAL
                    : PressureState.PRESSURE;
            return state;
        }

        unwritableTicks = 0;
        if (pending >= criticalPending) {
            recoveryTicks = 0;
            state = PressureState.CRITICAL;
        } else if (pending >= softPending) {
            recoveryTicks = 0;
            state = PressureState.PRESSURE;
        } else if (state == PressureState.NORMAL) {
            return state;
        } else {
            // A calm call after pressure gives RECOVERY until recoveryWritableTicks consecutive
            // calm calls have passed; for example, with 100 the hundredth call returns NORMAL.
            state = PressureState.RECOVERY;
            recoveryTicks++;
            if (recoveryTicks >= recoveryWritableTicks) {
                state = PressureState.NORMAL;
                recoveryTicks = 0;
            }
        }
        return state;
    }

    public PressureState state() {
        return state;
    }
}
