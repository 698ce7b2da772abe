package com.selvavio.sync.core;

public final class PressurePolicy {
    private PressurePolicy() {
    }

    /**
     * Only RECOVERY is held to the normal rate. Every other state, CRITICAL included, may use the
     * full burst.
     */
    public static int maximumSends(PressureState state, int normalRate, int burst) {
        return state == PressureState.RECOVERY ? normalRate : burst;
    }

    public static int maximumPriority(PressureState state) {
        // Under critical pressure tile and scale updates are skipped so fluid and chemical
        // states can still drain.
        return state == PressureState.CRITICAL ? 0 : 2;
    }
}
