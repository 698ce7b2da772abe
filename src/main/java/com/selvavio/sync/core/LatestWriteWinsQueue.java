/*
 * Keeps at most one waiting entry per key across three FIFO priority levels. A newer offer for a
 * queued key overwrites its value in place instead of queuing a duplicate. A key map and the
 * per-level deques must always hold the same entries, and every removal path keeps them in step.
 * poll either serves the oldest overdue head among allowed levels or rotates between levels, and
 * restoreFirst puts a polled entry back at the head of its level.
 */
package com.selvavio.sync.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public final class LatestWriteWinsQueue<K, V> {
    private static final int PRIORITY_LEVELS = 3;

    private final Map<K, Entry<K, V>> entries = new HashMap<>();
    /**
     * Generic arrays cannot be created directly, hence the unchecked creation in the constructor.
     */
    private final ArrayDeque<Entry<K, V>>[] queues;
    private int maximumSize;
    /**
     * Rotation cursor for non-overdue polling, kept between calls so each level gets a turn.
     */
    private int nextPriority;

    @SuppressWarnings("unchecked")
    public LatestWriteWinsQueue(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
        queues = new ArrayDeque[PRIORITY_LEVELS];
        for (int index = 0; index < queues.length; index++) {
            queues[index] = new ArrayDeque<>();
        }
    }

    /**
     * Lowering the limit below the current size removes nothing; only new keys are refused until
     * the count drops.
     */
    public void setMaximumSize(int maximumSize) {
        if (maximumSize < 1) {
            throw new IllegalArgumentException("maximumSize must be positive");
        }
        this.maximumSize = maximumSize;
    }

    public OfferResult offer(
            K key,
            V value,
            long sourceGeneration,
            long enqueueTick,
            long deadlineTick,
            long trackingEpoch,
            int estimatedBytes,
            int priority
    ) {
        if (priority < 0 || priority >= PRIORITY_LEVELS) {
            throw new IllegalArgumentException("priority out of range");
        }

        // A replaced entry keeps its enqueueTick, priority and queue position, so frequent updates
        // do not lose their place. The deadline takes the earlier value; for example, existing 120
        // and new 130 stays 120.
        Entry<K, V> existing = entries.get(key);
        if (existing != null) {
            existing.value = value;
            existing.sourceGeneration = sourceGeneration;
            existing.trackingEpoch = trackingEpoch;
            existing.estimatedBytes = estimatedBytes;
            existing.deadlineTick = Math.min(existing.deadlineTick, deadlineTick);
            return OfferResult.REPLACED;
        }

        // Because replacements return above, a full queue still accepts updates for keys already
        // present.
        if (entries.size() >= maximumSize) {
            return OfferResult.FULL;
        }

        Entry<K, V> entry = new Entry<>(key, value, sourceGeneration, enqueueTick, deadlineTick,
                trackingEpoch, estimatedBytes, priority);
        entries.put(key, entry);
        queues[priority].addLast(entry);
        return OfferResult.ADDED;
    }

    public Entry<K, V> poll(long tick, boolean overdueOnly, int maximumPriority) {
        // Levels above 2 are clamped, and a negative maximum makes both paths find nothing and
        // return null.
        maximumPriority = Math.min(maximumPriority, PRIORITY_LEVELS - 1);

        // Only each level's head is examined. Among heads whose deadline has passed, the earliest
        // enqueueTick wins, and a tie keeps the lower level because the comparison is strict.
        if (overdueOnly) {
            Entry<K, V> result = null;
            int resultPriority = -1;
            for (int priority = 0; priority <= maximumPriority; priority++) {
                Entry<K, V> candidate = queues[priority].peekFirst();
                if (candidate != null && candidate.deadlineTick <= tick
                        && (result == null || candidate.enqueueTick < result.enqueueTick)) {
                    result = candidate;
                    resultPriority = priority;
                }
            }
            return resultPriority < 0 ? null : removeFirst(resultPriority);
        }

        // Polling starts at nextPriority, so with maximumPriority 2 and cursor 1 the levels 1, 2,
        // 0 are tried, and serving level 2 moves the cursor to 0.
        for (int offset = 0; offset <= maximumPriority; offset++) {
            int priority = (nextPriority + offset) % (maximumPriority + 1);
            if (!queues[priority].isEmpty()) {
                nextPriority = (priority + 1) % (maximumPriority + 1);
                return removeFirst(priority);
            }
        }
        return null;
    }

    /**
     * The entry goes back to the head of its own level, ahead of later entries. If an offer for
     * the same key arrived since polling, this throws instead of keeping two entries.
     */
    public void restoreFirst(Entry<K, V> entry) {
        if (entries.putIfAbsent(entry.key, entry) != null) {
            throw new IllegalStateException("Entry was already restored");
        }
        queues[entry.priority].addFirst(entry);
    }

    /**
     * Removes matches from both the deques and the key map and returns how many were dropped.
     */
    public int removeIf(Predicate<Entry<K, V>> predicate) {
        int removed = 0;
        for (ArrayDeque<Entry<K, V>> queue : queues) {
            Iterator<Entry<K, V>> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Entry<K, V> entry = iterator.next();
                if (predicate.test(entry)) {
                    iterator.remove();
                    entries.remove(entry.key);
                    removed++;
                }
            }
        }
        return removed;
    }

    public void clear() {
        entries.clear();
        for (ArrayDeque<Entry<K, V>> queue : queues) {
            queue.clear();
        }
    }

    public int size() {
        return entries.size();
    }

    /**
     * Reads only level heads, which hold each level's earliest entry because new entries are
     * appended at the tail. An empty queue, or a head enqueued after tick, yields 0.
     */
    public long oldestAge(long tick) {
        long oldest = tick;
        boolean has = false;
        for (ArrayDeque<Entry<K, V>> queue : queues) {
            Entry<K, V> entry = queue.peekFirst();
            if (entry != null) {
                oldest = Math.min(oldest, entry.enqueueTick);
                has = true;
            }
        }
        return has ? Math.max(0, tick - oldest) : 0;
    }

    /**
     * The single removal used by poll, keeping the map in step with the deque.
     */
    private Entry<K, V> removeFirst(int priority) {
        Entry<K, V> entry = queues[priority].removeFirst();
        entries.remove(entry.key);
        return entry;
    }

    public enum OfferResult {
        ADDED,
        REPLACED,
        FULL
    }

    /**
     * Fields that offer may overwrite are mutable; key, enqueueTick and priority are fixed at
     * creation.
     */
    public static final class Entry<K, V> {
        private final K key;
        private V value;
        private long sourceGeneration;
        private final long enqueueTick;
        private long deadlineTick;
        private long trackingEpoch;
        private int estimatedBytes;
        private final int priority;

        private Entry(
                K key,
                V value,
                long sourceGeneration,
                long enqueueTick,
                long deadlineTick,
                long trackingEpoch,
                int estimatedBytes,
                int priority
        ) {
            this.key = key;
            this.value = value;
            this.sourceGeneration = sourceGeneration;
            this.enqueueTick = enqueueTick;
            this.deadlineTick = deadlineTick;
            this.trackingEpoch = trackingEpoch;
            this.estimatedBytes = estimatedBytes;
            this.priority = priority;
        }

        public K key() {
            return key;
        }

        public V value() {
            return value;
        }

        public long sourceGeneration() {
            return sourceGeneration;
        }

        public long enqueueTick() {
            return enqueueTick;
        }

        public long deadlineTick() {
            return deadlineTick;
        }

        public long trackingEpoch() {
            return trackingEpoch;
        }

        public int estimatedBytes() {
            return estimatedBytes;
        }

        public int priority() {
            return priority;
        }
    }
}
