/*
 * Counts encoded frames and bytes per payload kind. Each recording thread gets its own bank of
 * per-kind counters, so writers on different threads do not share a lock. A bank is created and
 * registered on a thread's first record, in a copy-on-write list that snapshot and snapshotInto
 * sum over. Banks are read one at a time, so a total is not a single atomic cut across threads.
 */
package com.selvavio.sync.metrics;

import com.selvavio.sync.core.PayloadKind;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-sharded accounting for actual encoded frames; snapshots are read-only. */
public final class EncodedTrafficMeter {
    public record Snapshot(long packets, long bytes) {}

    private static final PayloadKind[] KINDS = PayloadKind.values();

    private static final class Counter {
        private long packets;
        private long bytes;

        /**
         * Synchronized so a reader on another thread sees packets and bytes updated together for
         * this counter.
         */
        private synchronized void record(int encodedBytes) {
            packets++;
            bytes += encodedBytes;
        }

        private synchronized Snapshot snapshot() {
            return new Snapshot(packets, bytes);
        }

        private synchronized void addTo(long[] packetTotals, long[] byteTotals, int index) {
            packetTotals[index] += packets;
            byteTotals[index] += bytes;
        }
    }

    private static final class CounterBank {
        private final Counter[] counters = new Counter[KINDS.length];

        private CounterBank() {
            for (int index = 0; index < counters.length; index++) {
                counters[index] = new Counter();
            }
        }

        private void record(PayloadKind kind, int encodedBytes) {
            counters[kind.ordinal()].record(encodedBytes);
        }

        private Snapshot snapshot(PayloadKind kind) {
            return counters[kind.ordinal()].snapshot();
        }

        private void addTo(long[] packets, long[] bytes) {
            for (int index = 0; index < counters.length; index++) {
                counters[index].addTo(packets, bytes, index);
            }
        }
    }

    private final CopyOnWriteArrayList<CounterBank> banks = new CopyOnWriteArrayList<>();
    /**
     * The first get on each thread creates and registers that thread's bank; nothing here ever
     * removes one.
     */
    private final ThreadLocal<CounterBank> localBank = ThreadLocal.withInitial(this::registerBank);

    private CounterBank registerBank() {
        CounterBank bank = new CounterBank();
        banks.add(bank);
        return bank;
    }

    public void record(PayloadKind kind, int encodedBytes) {
        // Zero or negative sizes are ignored, so a packet is counted only together with positive
        // bytes.
        if (encodedBytes <= 0) return;
        localBank.get().record(kind, encodedBytes);
    }

    public Snapshot snapshot(PayloadKind kind) {
        long packets = 0;
        long bytes = 0;
        // The size is read once; because the list only grows, each index stays valid, and banks
        // added during the loop are simply left out of this read.
        for (int index = 0, size = banks.size(); index < size; index++) {
            Snapshot part = banks.get(index).snapshot(kind);
            packets += part.packets();
            bytes += part.bytes();
        }
        return new Snapshot(packets, bytes);
    }

    /** Read every channel in one pass over the registered banks. */
    public void snapshotInto(long[] packets, long[] bytes) {
        // Arrays are indexed by kind ordinal and must hold at least one slot per kind.
        if (packets.length < KINDS.length || bytes.length < KINDS.length) {
            throw new IllegalArgumentException("snapshot arrays are too small");
        }
        // Zeroed first, so the arrays receive fresh totals instead of adding to earlier contents.
        Arrays.fill(packets, 0L);
        Arrays.fill(bytes, 0L);
        for (int index = 0, size = banks.size(); index < size; index++) {
            banks.get(index).addTo(packets, bytes);
        }
    }
}
