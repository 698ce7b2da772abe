/*
 * Holds one immutable Values snapshot in a volatile static field, so apply swaps every setting at
 * once and each accessor reads whichever snapshot is current at that call; callers needing several
 * consistent values should read current() once.
 */
package com.selvavio.config;

import java.util.Objects;

/** Runtime, in-memory holder of the current config values. */
public final class SelvaVioConfig {
    private static volatile Values current = Values.defaults();

    private SelvaVioConfig() {
    }

    public static void apply(Values values) {
        // Rejects null here, since every accessor dereferences the stored snapshot.
        current = Objects.requireNonNull(values);
    }

    public static void resetDefaults() {
        current = Values.defaults();
    }

    public static Values current() {
        return current;
    }

    public static boolean enabled() {
        return current.enabled();
    }

    public static int gracePeriodSeconds() {
        return current.gracePeriodSeconds();
    }

    public static boolean loadForOwnerlessLoaders() {
        return current.loadForOwnerlessLoaders();
    }

    public static int reloadsPerTick() {
        return current.reloadsPerTick();
    }

    public static boolean logDebug() {
        return current.logDebug();
    }

    /** Immutable snapshot of every SelvaVio config value. */
    public record Values(
            boolean enabled,
            int gracePeriodSeconds,
            boolean loadForOwnerlessLoaders,
            int reloadsPerTick,
            boolean logDebug
    ) {
        public static Values defaults() {
            // Field order gives: enabled, no grace period, ownerless loaders not loaded, 8 reloads
            // per tick, no debug logging.
            return new Values(true, 0, false, 8, false);
        }
    }
}
