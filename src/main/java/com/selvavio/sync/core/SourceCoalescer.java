/*
 * Coalesces repeated dirty marks per key into one scheduled emission, spacing emissions of a key
 * by an interval. mark records the newest marker and pushes newly pending states onto a min-heap
 * ordered by nextEligibleTick, and pollDue pops those that are due. invalidate, clear and eviction
 * drop states from the map and flag them invalid, leaving their heap slots to be skipped lazily
 * when popped. The size bound counts every tracked key, pending or idle, and idle keys are evicted
 * oldest-first to admit new ones.
 */
package com.selvavio.sync.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;

public final class SourceCoalescer<K, M> {
    private final Map<K, State<K, M>> states = new HashMap<>();
    private final PriorityQueue<State<K, M>> due = new PriorityQueue<>(
            (left, right) -> Long.compare(left.nextEligibleTick, right.nextEligibleTick));
    private int maximumSize;

    public SourceCoalescer(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
    }

    /**
     * Every mark bumps generation and overwrites the marker. A key already pending keeps its first
     * dirty tick and its place in the heap.
     */
    public MarkResult mark(K key, M marker, long tick, int intervalTicks) {
        State<K, M> state = states.get(key);
        if (state == null) {
            // A new key at capacity evicts one idle key; if every key is pending, the mark is
            // refused and nothing is recorded.
            if (states.size() >= maximumSize && !evictInactive()) {
                return MarkResult.FULL;
            }
            state = new State<>(key);
            states.put(key, state);
        }
        state.marker = marker;
        state.lastDirtyTick = tick;
        state.generation++;
        if (state.pending) {
            return MarkResult.COALESCED;
        }

        state.pending = true;
        state.valid = true;
        state.firstDirtyTick = tick;
        // For example, with last emission at 100 and interval 10, a mark at 104 gives 110 and a
        // mark at 115 gives 115. Intervals below 1 count as 1. The initial lastEmittedTick lies
        // far below zero, so a new key is due at once without overflow.
        state.nextEligibleTick = Math.max(tick, state.lastEmittedTick + Math.max(1, intervalTicks));
        due.add(state);
        return MarkResult.ADDED;
    }

    public boolean canAccept(Collection<K> keys) {
        int missing = 0;
        // Duplicates are collapsed so a repeated new key is counted once.
        for (K key : new HashSet<>(keys)) {
            if (!states.containsKey(key)) {
                missing++;
            }
        }
        return canAcceptAdditional(missing);
    }

    public boolean canAcceptAdditional(int missing) {
        if (missing < 0) {
            throw new IllegalArgumentException("missing must not be negative");
        }
        if (states.size() + missing <= maximumSize) {
            return true;
        }
        // Idle states could be evicted. For example, with limit 10, 9 tracked keys of which 3 are
        // idle, and 5 missing, the count is 14 - 3 = 11, so this refuses.
        int inactive = 0;
        for (State<K, M> state : states.values()) {
            if (!state.pending) {
                inactive++;
            }
        }
        return states.size() + missing - inactive <= maximumSize;
    }

    public State<K, M> pollDue(long tick) {
        while (true) {
            State<K, M> state = due.peek();
            if (state == null || state.nextEligibleTick > tick) {
                return null;
            }
            due.remove();
            // Skips heap entries left behind by invalidate, clear or eviction, and any state the
            // map no longer holds for its key.
            if (!state.valid || !state.pending || states.get(state.key) != state) {
                continue;
            }
            // The emitted state stays tracked as idle, so a later mark spaces the next emission
            // from this tick.
            state.pending = false;
            state.lastEmittedTick = tick;
            return state;
        }
    }

    public boolean invalidate(K key) {
        State<K, M> state = states.remove(key);
        if (state == null) {
            return false;
        }
        state.valid = false;
        state.pending = false;
        return true;
    }

    public void clear() {
        for (State<K, M> state : states.values()) {
            state.valid = false;
        }
        states.clear();
        due.clear();
    }

    public int size() {
        return states.size();
    }

    public int pendingSize() {
        int result = 0;
        for (State<K, M> state : states.values()) {
            if (state.pending) {
                result++;
            }
        }
        return result;
    }

    public long generation(K key) {
        State<K, M> state = states.get(key);
        return state == null ? -1L : state.generation;
    }

    private boolean evictInactive() {
        State<K, M> oldest = null;
        for (State<K, M> state : states.values()) {
            if (!state.pending && (oldest == null || state.lastDirtyTick < oldest.lastDirtyTick)) {
                oldest = state;
            }
        }
        if (oldest == null) {
            return false;
        }
        states.remove(oldest.key);
        oldest.valid = false;
        return true;
    }

    public enum MarkResult {
        ADDED,
        COALESCED,
        FULL
    }

    public static final class State<K, M> {
        private final K key;
        private M marker;
        private long generation;
        private long firstDirtyTick;
        private long lastDirtyTick;
        private long nextEligibleTick;
        private long lastEmittedTick = Long.MIN_VALUE / 4;
        private boolean pending;
        private boolean valid = true;

        private State(K key) {
            this.key = key;
        }

        public K key() {
            return key;
        }

        public M marker() {
            return marker;
        }

        public long generation() {
            return generation;
        }

        public long firstDirtyTick() {
            return firstDirtyTick;
        }

        public long lastDirtyTick() {
            return lastDirtyTick;
        }

        public long nextEligibleTick() {
            return nextEligibleTick;
        }
    }
}
