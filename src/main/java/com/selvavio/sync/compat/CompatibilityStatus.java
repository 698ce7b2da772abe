/*
 * Keeps a process-wide record of compatibility check results for each feature, plus sets of hook
 * names marked as applied or hit. Per-feature state is guarded by the class monitor, while the
 * applied and hit maps are concurrent, so hook paths can mark themselves without taking the lock.
 * A feature counts as supported only after completeCheck has run for it with passed true, and
 * until then its summary reads NOT_CHECKED.
 */
package com.selvavio.sync.compat;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CompatibilityStatus {
    public enum Feature {
        CHUNK_LOADING("chunkLoading"),
        SYNC("sync");
        private final String id;
        Feature(final String id) { this.id = id; }
        public String id() { return id; }
    }

    /**
     * Mutable and only read or written inside synchronized methods of the outer class.
     */
    private static final class FeatureState {
        private boolean checked;
        private boolean supported;
        private String summary = "NOT_CHECKED";
        private final Map<String, String> contracts = new LinkedHashMap<>();
    }

    private static final EnumMap<Feature, FeatureState> FEATURES = new EnumMap<>(Feature.class);
    private static final Map<String, Boolean> APPLIED = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> HIT = new ConcurrentHashMap<>();
    static { for (Feature feature : Feature.values()) FEATURES.put(feature, new FeatureState()); }
    private CompatibilityStatus() {}
    public static synchronized void completeCheck(final Feature feature, final boolean passed, final String text, final Map<String, String> targets) {
        FeatureState state = FEATURES.get(feature);
        state.checked = true;
        state.supported = passed;
        state.summary = text;
        // Replaces the previous contracts rather than merging, keeping the insertion order of
        // targets.
        state.contracts.clear();
        state.contracts.putAll(targets);
    }
    public static boolean supported() { return supported(Feature.SYNC); }
    public static synchronized boolean supported(final Feature feature) { final FeatureState state = FEATURES.get(feature); return state.checked && state.supported; }
    public static String summary() { return summary(Feature.SYNC); }
    public static synchronized String summary(final Feature feature) { return FEATURES.get(feature).summary; }
    /**
     * Returns a read-only snapshot, so later calls to completeCheck do not change a map already
     * handed out.
     */
    public static synchronized Map<String, String> contracts(final Feature feature) { return Collections.unmodifiableMap(new LinkedHashMap<>(FEATURES.get(feature).contracts)); }
    public static void markApplied(final String name) { APPLIED.put(name, true); }
    public static void markHit(final String name) { HIT.put(name, true); }
    /**
     * Names never marked read as false, and since only true is ever stored, a true result means
     * markApplied was called at least once.
     */
    public static boolean applied(final String name) { return APPLIED.getOrDefault(name, false); }
    public static boolean hit(final String name) { return HIT.getOrDefault(name, false); }
}
