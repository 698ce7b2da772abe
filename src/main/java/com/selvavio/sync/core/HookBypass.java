package com.selvavio.sync.core;

/**
 * Marks the current thread while SelvaVio itself resends an update, so the hooks that see that
 * resend let it through instead of queueing it again.
 */
public final class HookBypass {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private HookBypass() {
    }

    public static boolean active() {
        return ACTIVE.get();
    }

    /**
     * Runs the action with the bypass on for this thread only. A nested run leaves it on until the
     * outermost run ends.
     */
    public static void run(Runnable action) {
        boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try {
            action.run();
        } finally {
            ACTIVE.set(previous);
        }
    }
}
