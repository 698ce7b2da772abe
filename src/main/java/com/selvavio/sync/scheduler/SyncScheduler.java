/*
 * Coalesces Mekanism tile and transmitter-network update requests on the server thread and
 * releases them to players under per-player and global payload and byte budgets. The two enqueue
 * methods record a source key in a shared SourceCoalescer. On each tick(), due sources are rebuilt
 * into fresh payloads from the live tile or network, one Delivery per tracking player goes into
 * that player's latest-write-wins queue, and the queues are drained round-robin. Before each send,
 * the tracking epoch, source generation and player visibility are checked again, and stale entries
 * are dropped. A failure while building a source falls back to sending the original update, and
 * repeated failures in ENFORCE mode open a circuit breaker that switches the runtime mode; an A/B
 * profiler can move between OBSERVE and ENFORCE and later restore the prior mode.
 */
package com.selvavio.sync.scheduler;

import com.selvavio.sync.MekSyncOptimizer;
import com.selvavio.sync.compat.CompatibilityStatus;
import com.selvavio.sync.config.ConfigManager;
import com.selvavio.sync.config.RuntimeConfig;
import com.selvavio.sync.core.DualBudget;
import com.selvavio.sync.core.FairRoundRobin;
import com.selvavio.sync.core.HookBypass;
import com.selvavio.sync.core.LatestWriteWinsQueue;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.PressureController;
import com.selvavio.sync.core.PressurePolicy;
import com.selvavio.sync.core.PressureState;
import com.selvavio.sync.core.SafePayloadClassifier;
import com.selvavio.sync.core.SourceCoalescer;
import com.selvavio.sync.core.SyncMode;
import com.selvavio.sync.core.TrackingEpochTracker;
import com.selvavio.sync.metrics.AbProfiler;
import com.selvavio.sync.metrics.EncodedSizeEwma;
import com.selvavio.sync.metrics.EncodedTrafficMeter;
import com.selvavio.sync.metrics.SyncMetrics;
import com.selvavio.sync.mixin.TransmitterNetworkRegistryAccessor;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.common.content.network.ChemicalNetwork;
import mekanism.common.content.network.FluidNetwork;
import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.lib.transmitter.DynamicNetwork;
import mekanism.common.network.PacketUtils;
import mekanism.common.network.to_client.PacketUpdateTile;
import mekanism.common.network.to_client.transmitter.PacketChemicalNetworkContents;
import mekanism.common.network.to_client.transmitter.PacketFluidNetworkContents;
import mekanism.common.network.to_client.transmitter.PacketNetworkScale;
import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SyncScheduler {
    /**
     * Cached once so the per-tick loops over kinds don't clone the values() array again; ordinals
     * index the six long arrays below.
     */
    private static final PayloadKind[] PAYLOAD_KINDS = PayloadKind.values();

    private final MinecraftServer server;
    private final ConfigManager configManager;
    private final SyncMetrics metrics;
    private final SourceCoalescer<SourceKey, SourceMarker> sources;
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Reused each tick to hold a stable list of player entries for the pressure pass and
     * round-robin draining; it is cleared before every refill.
     */
    private final List<Map.Entry<UUID, PlayerState>> playerDrainBuffer = new ArrayList<>();
    private final DualBudget globalBudget;
    /**
     * Tick numbers of recent internal failures, oldest first; trimFailureWindow drops those older
     * than the breaker window, so the size is the failure count inside it.
     */
    private final ArrayDeque<Long> internalFailureTicks = new ArrayDeque<>();
    private final EncodedTrafficMeter encodedTraffic = new EncodedTrafficMeter();
    private final EncodedSizeEwma encodedSizeEwma;
    private final AbProfiler abProfiler = new AbProfiler();
    private final Map<ResourceKey<Level>, DimensionNetworkIndex> networkIndex = new HashMap<>();
    private final Map<ResourceKey<Level>, String> dimensionNames = new HashMap<>();
    /**
     * The last* arrays hold the meter's cumulative totals from the previous tick so
     * consumeEncodedTraffic can compute per-tick deltas; the current* arrays are scratch space for
     * the new reading.
     */
    private final long[] lastEncodedPackets = new long[PAYLOAD_KINDS.length];
    private final long[] lastEncodedBytes = new long[PAYLOAD_KINDS.length];
    private final long[] currentEncodedPackets = new long[PAYLOAD_KINDS.length];
    private final long[] currentEncodedBytes = new long[PAYLOAD_KINDS.length];
    /**
     * Totals captured at construction and by resetStats; encodedTraffic subtracts them so reported
     * counts restart from zero without touching the meter itself.
     */
    private final long[] encodedTrafficBaselinePackets = new long[PAYLOAD_KINDS.length];
    private final long[] encodedTrafficBaselineBytes = new long[PAYLOAD_KINDS.length];

    private RuntimeConfig config;
    /**
     * Round-robin start position carried between ticks from the nextCursor that FairRoundRobin
     * returns.
     */
    private int playerCursor;
    private PressureState globalPressure = PressureState.NORMAL;
    /**
     * Starts far in the past so the first failure always logs, and is divided by four so that tick
     * minus this value cannot overflow a long.
     */
    private long lastErrorLogTick = Long.MIN_VALUE / 4L;
    /**
     * Once open it stays open until setMode clears it; reload and A/B actions leave it unchanged.
     */
    private boolean circuitOpen;
    private String circuitReason = "closed";
    /**
     * Long.MIN_VALUE never equals a real tick count, so the first resolveNetwork call always
     * builds the index.
     */
    private long networkIndexTick = Long.MIN_VALUE;
    private long networkIndexRebuilds;
    private long networkIndexScanned;
    private long networkIndexHits;
    private long networkIndexMisses;
    private long networkIndexAmbiguous;
    private int networkIndexEntries;

    /**
     * Baselines start equal to the meter's current totals, so traffic recorded before this
     * scheduler existed is excluded from both the per-tick deltas and encodedTraffic. Later limit
     * changes arrive through applyConfig.
     */
    public SyncScheduler(MinecraftServer server, ConfigManager configManager) {
        this.server = Objects.requireNonNull(server);
        this.configManager = Objects.requireNonNull(configManager);
        this.config = configManager.current();
        this.metrics = new SyncMetrics(config.metrics());
        this.encodedSizeEwma = new EncodedSizeEwma(config.metrics().encodedSizeEwmaAlphaPercent());
        encodedTraffic.snapshotInto(lastEncodedPackets, lastEncodedBytes);
        System.arraycopy(lastEncodedPackets, 0, encodedTrafficBaselinePackets, 0, PAYLOAD_KINDS.length);
        System.arraycopy(lastEncodedBytes, 0, encodedTrafficBaselineBytes, 0, PAYLOAD_KINDS.length);
        this.sources = new SourceCoalescer<>(config.maxPendingGlobalSources());
        this.globalBudget = new DualBudget(config.globalPayloadRate(), config.globalPayloadBurst(),
                config.globalByteRate(), config.globalByteBurst());
    }

    /**
     * Returns true only when the request was taken into the coalescer; every false path leaves the
     * update unhandled by the scheduler. Must run on the server thread: a call from another
     * thread, from a non-server level, or with a target in a different level is counted as
     * failOpen and refused.
     */
    public boolean enqueueTile(TileEntityUpdateable source, BlockEntity trackingTarget) {
        RuntimeConfig current = config;
        if (current.mode() == SyncMode.OFF
                || !current.enabled(PayloadKind.MEK_TILE)
                || HookBypass.active()) {
            return false;
        }
        if (!(source.getLevel() instanceof ServerLevel level)
                || trackingTarget == null
                || trackingTarget.getLevel() != level
                || !server.isSameThread()) {
            metrics.failOpen();
            return false;
        }

        long tick = server.getTickCount();
        metrics.sourceRequested(PayloadKind.MEK_TILE, dimensionName(level.dimension()), chunkLong(source.getBlockPos()));
        // In OBSERVE mode the request is counted by dimension and chunk but never queued, so
        // traffic can be measured while the scheduler stays off the send path.
        if (current.mode() == SyncMode.OBSERVE) {
            return false;
        }
        ResourceLocation sourceType = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(source.getType());
        ResourceLocation targetType = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(trackingTarget.getType());
        // Block entity type IDs are part of the key; resolveTile rejects the key if either
        // position later holds a different type, so a replaced block never receives the old
        // source's update.
        TileKey key = new TileKey(level.dimension(), source.getBlockPos().immutable(), sourceType,
                trackingTarget.getBlockPos().immutable(), targetType);
        // A COALESCED result still counts as accepted; only FULL refuses. The interval passed in
        // is stretched while global pressure is above NORMAL.
        SourceCoalescer.MarkResult result = sources.mark(key, SourceMarker.EMPTY, tick,
                effectiveInterval(PayloadKind.MEK_TILE));
        if (result == SourceCoalescer.MarkResult.COALESCED) {
            metrics.sourceReplaced(PayloadKind.MEK_TILE);
        } else if (result == SourceCoalescer.MarkResult.FULL) {
            metrics.failOpen();
            return false;
        }
        metrics.sourceAccepted(PayloadKind.MEK_TILE);
        return true;
    }

    /**
     * Takes a whole bundle of network payloads or none of it. Every payload must classify to an
     * enabled network kind and name this network's UUID, and capacity for new keys is checked
     * before any key is marked. A bundle size outside 1 to maxPayloadsPerBundle passes through
     * untouched.
     */
    public boolean enqueueNetwork(DynamicBufferedNetwork<?, ?, ?, ?> network, CustomPacketPayload[] payloads) {
        RuntimeConfig current = config;
        if (current.mode() == SyncMode.OFF || HookBypass.active()) {
            return false;
        }
        if (!(network.getWorld() instanceof ServerLevel level) || !server.isSameThread()) {
            metrics.failOpen();
            return false;
        }
        if (payloads.length == 0 || payloads.length > current.maxPayloadsPerBundle()) {
            metrics.unknownPassThrough();
            return false;
        }

        UUID networkId = network.getUUID();
        for (CustomPacketPayload payload : payloads) {
            PayloadKind kind = SafePayloadClassifier.classifyOrNull(payload.type().id());
            if (kind == null || kind == PayloadKind.MEK_TILE || !current.enabled(kind)) {
                metrics.unknownPassThrough();
                return false;
            }
            // payloadNetworkId returns null for unrecognised payload classes, so such a payload
            // fails this equality and the whole bundle passes through.
            UUID payloadNetwork = payloadNetworkId(payload);
            if (!networkId.equals(payloadNetwork)) {
                metrics.unknownPassThrough();
                return false;
            }
        }

        Range3D range = network.getPacketRange();
        // The arithmetic shift turns the range's minimum block corner into chunk coordinates; for
        // example xMin 35 gives chunk 2 and xMin -1 gives chunk -1. This chunk only labels the
        // metrics.
        long sourceChunk = ChunkPos.asLong(range.xMin() >> 4, range.zMin() >> 4);
        String dimension = dimensionName(level.dimension());
        for (CustomPacketPayload payload : payloads) {
            PayloadKind kind = SafePayloadClassifier.classifyOrNull(payload.type().id());
            metrics.sourceRequested(kind, dimension, sourceChunk);
        }
        if (current.mode() == SyncMode.OBSERVE) {
            return false;
        }
        // Counts how many distinct kinds in the bundle have no pending key yet, using one bit per
        // kind ordinal so a repeated kind counts once. For example FLUID_NETWORK, NETWORK_SCALE,
        // FLUID_NETWORK with nothing pending gives missingKeys 2; a negative generation is taken
        // as no pending entry.
        NetworkKey[] keys = new NetworkKey[payloads.length];
        int distinctKinds = 0;
        int missingKeys = 0;
        for (int i = 0; i < payloads.length; i++) {
            PayloadKind kind = SafePayloadClassifier.classifyOrNull(payloads[i].type().id());
            NetworkKey key = new NetworkKey(level.dimension(), networkId, kind);
            keys[i] = key;
            int kindBit = 1 << kind.ordinal();
            if ((distinctKinds & kindBit) == 0) {
                distinctKinds |= kindBit;
                if (sources.generation(key) < 0L) {
                    missingKeys++;
                }
            }
        }
        // Checked for the whole batch before marking, so a bundle is never half-marked and then
        // refused partway through.
        if (!sources.canAcceptAdditional(missingKeys)) {
            metrics.failOpen();
            return false;
        }
        long tick = server.getTickCount();
        for (int i = 0; i < payloads.length; i++) {
            PayloadKind kind = SafePayloadClassifier.classifyOrNull(payloads[i].type().id());
            // Each marker keeps its own copy of the original payload, which attemptSourceFailOpen
            // sends if rebuilding a fresh payload later fails.
            SourceCoalescer.MarkResult result = sources.mark(keys[i], new SourceMarker(copyFallback(payloads[i])),
                    tick, effectiveInterval(kind));
            if (result == SourceCoalescer.MarkResult.COALESCED) {
                metrics.sourceReplaced(kind);
            } else if (result == SourceCoalescer.MarkResult.FULL) {
                // Capacity for every new key in this batch was checked above.
                throw new IllegalStateException("Source capacity changed during a main-thread batch");
            }
            metrics.sourceAccepted(kind);
        }
        return true;
    }

    /**
     * Expected once per server tick. The order matters: the previous tick's encoded traffic is
     * folded in first so size estimates for budgeting are current, then due sources become
     * deliveries, then queues drain, then the profiler sees the tick's cost. Any RuntimeException
     * skips the rest of the tick and counts toward the circuit breaker; timing is recorded even
     * then.
     */
    public void tick() {
        long started = System.nanoTime();
        long tick = server.getTickCount();
        consumeEncodedTraffic();
        metrics.advanceTick(tick);
        try {
            processSources(tick);
            flushPlayers(tick);
            advanceAbProfile(tick, System.nanoTime() - started);
        } catch (RuntimeException failure) {
            metrics.failOpen();
            internalFailure(tick, "scheduler tick", failure);
        } finally {
            metrics.schedulerTiming(System.nanoTime() - started);
        }
    }

    /**
     * Entry point for exceptions caught around the enqueue hooks; it feeds the same rate-limited
     * logging and circuit breaker path as scheduler failures.
     */
    public void hookFailure(RuntimeException failure) {
        metrics.failOpen();
        internalFailure(server.getTickCount(), "hook enqueue", failure);
    }

    /**
     * Clears the queue and tracking epochs before dropping the state; flushPlayers also removes
     * the states of players it can no longer find.
     */
    public void onPlayerLogout(UUID playerId) {
        PlayerState removed = players.remove(playerId);
        if (removed != null) {
            removed.clearForLifecycle();
        }
    }

    /**
     * Keeps the state object but empties its queue and calls lifecycleChanged on its epochs, so
     * deliveries queued for the old dimension are not sent.
     */
    public void onPlayerDimensionChange(UUID playerId) {
        PlayerState state = players.get(playerId);
        if (state != null) {
            state.clearForLifecycle();
        }
    }

    /**
     * Ignored for players with no state yet; their first delivery creates a fresh state.
     */
    public void onChunkTrackingChanged(UUID playerId, long chunk) {
        PlayerState state = players.get(playerId);
        if (state != null) {
            state.trackingChanged(chunk);
        }
    }

    /**
     * Drops all pending work without restoring any mode the A/B profiler set. Resetting
     * networkIndexTick forces a rebuild of the index on next use.
     */
    public void clear() {
        abProfiler.cancel("server stopped");
        sources.clear();
        players.values().forEach(PlayerState::clearForLifecycle);
        players.clear();
        playerDrainBuffer.clear();
        networkIndex.clear();
        networkIndexEntries = 0;
        networkIndexTick = Long.MIN_VALUE;
        dimensionNames.clear();
    }

    /**
     * An active A/B run is cancelled and its saved mode restored before the file is loaded, so the
     * profiler's temporary mode is undone first. The circuit breaker state is not touched.
     */
    public RuntimeConfig reload() throws IOException {
        AbProfiler.Restore restore = abProfiler.cancel("configuration reloaded");
        if (restore.required()) {
            restoreAbMode(restore);
        }
        RuntimeConfig reloaded = configManager.load();
        applyConfig(reloaded);
        return reloaded;
    }

    /**
     * An administrator's choice replaces any A/B run without restoring its saved mode. This is the
     * only public path that closes the circuit breaker and empties the failure window.
     */
    public void setMode(SyncMode mode) {
        cancelAbProfileWithoutRestore("runtime mode changed by administrator");
        setModeInternal(mode, true);
    }

    /**
     * The A/B profiler and circuit breaker call this with false, so their own mode changes never
     * close an open breaker.
     */
    private void setModeInternal(SyncMode mode, boolean clearCircuitBreaker) {
        if (clearCircuitBreaker) {
            circuitOpen = false;
            circuitReason = "closed by administrator";
            internalFailureTicks.clear();
        }
        configManager.setRuntimeMode(mode);
        applyConfig(configManager.current());
    }

    public RuntimeConfig config() {
        return config;
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public SyncMetrics metrics() {
        return metrics;
    }

    public void recordEncodedPacket(PayloadKind kind, int encodedBytes) {
        encodedTraffic.record(kind, encodedBytes);
    }

    /**
     * Counts since construction or the last resetStats, clamped at zero if a total reads lower
     * than its baseline.
     */
    public EncodedTrafficMeter.Snapshot encodedTraffic(PayloadKind kind) {
        EncodedTrafficMeter.Snapshot total = encodedTraffic.snapshot(kind);
        return new EncodedTrafficMeter.Snapshot(
                Math.max(0L, total.packets() - encodedTrafficBaselinePackets[kind.ordinal()]),
                Math.max(0L, total.bytes() - encodedTrafficBaselineBytes[kind.ordinal()])
        );
    }

    public EncodedSizeEwma.Snapshot encodedSize(PayloadKind kind) {
        return encodedSizeEwma.snapshot(kind, config.estimatedBytes(kind));
    }

    /**
     * Only counters are reset; pending sources, queues, budgets and the circuit breaker keep their
     * state.
     */
    public void resetStats() {
        metrics.reset();
        encodedTraffic.snapshotInto(encodedTrafficBaselinePackets, encodedTrafficBaselineBytes);
        networkIndexRebuilds = 0;
        networkIndexScanned = 0;
        networkIndexHits = 0;
        networkIndexMisses = 0;
        networkIndexAmbiguous = 0;
    }

    public NetworkIndexSnapshot networkIndexSnapshot() {
        return new NetworkIndexSnapshot(networkIndexRebuilds, networkIndexScanned, networkIndexHits,
                networkIndexMisses, networkIndexAmbiguous, networkIndexEntries);
    }

    /**
     * Refuses while the breaker is open or when fewer non-fake players than abMinimumRealPlayers
     * are online. The current mode and whether it came from a runtime override are handed to the
     * profiler before the mode is forced to OBSERVE, so restoreAbMode can put it back later.
     */
    public AbProfiler.Status startAbProfile(int seconds) {
        if (circuitOpen) {
            throw new IllegalStateException("circuit breaker is open");
        }
        int realPlayers = realPlayerPings().length;
        int required = config.metrics().abMinimumRealPlayers();
        if (realPlayers < required) {
            throw new IllegalStateException("requires at least " + required + " real clients; online=" + realPlayers);
        }
        abProfiler.start(server.getTickCount(), seconds, config.metrics().abWarmupTicks(), required,
                config.mode(), configManager.hasRuntimeModeOverride());
        setModeInternal(SyncMode.OBSERVE, false);
        return abProfiler.status(server.getTickCount());
    }

    public AbProfiler.Status abStatus() {
        return abProfiler.status(server.getTickCount());
    }

    public AbProfiler.Status cancelAbProfile() {
        AbProfiler.Restore restore = abProfiler.cancel("cancelled by administrator");
        if (restore.required()) {
            restoreAbMode(restore);
        }
        return abProfiler.status(server.getTickCount());
    }

    public int pendingSources() {
        return sources.pendingSize();
    }

    public int pendingDeliveries() {
        int total = 0;
        for (PlayerState state : players.values()) {
            total += state.pending();
        }
        return total;
    }

    /**
     * True when the current sizes exceed the configured limits, as after a reload lowers
     * maxPendingGlobalSources or maxPendingPerPlayer.
     */
    public boolean drainingToNewLimit() {
        return sources.size() > config.maxPendingGlobalSources()
                || players.values().stream().anyMatch(state -> state.pending() > config.maxPendingPerPlayer());
    }

    public PressureState globalPressure() {
        return globalPressure;
    }

    public boolean circuitOpen() {
        return circuitOpen;
    }

    public String circuitReason() {
        return circuitReason;
    }

    /**
     * Trims first, so the count covers only the breaker window ending at the current tick.
     */
    public int recentInternalFailures() {
        trimFailureWindow(server.getTickCount());
        return internalFailureTicks.size();
    }

    /**
     * Names come from the live player list; a state kept for a player who can't be found is shown
     * as "<offline>" and not writable. The returned list is an unmodifiable copy.
     */
    public Collection<PlayerSnapshot> playerSnapshots(long tick) {
        List<PlayerSnapshot> snapshots = new ArrayList<>(players.size());
        for (Map.Entry<UUID, PlayerState> entry : players.entrySet()) {
            ServerPlayer player = findPlayer(entry.getKey());
            PlayerState state = entry.getValue();
            snapshots.add(new PlayerSnapshot(entry.getKey(),
                    player == null ? "<offline>" : player.getGameProfile().getName(),
                    state.pending(), state.queue.oldestAge(tick), state.pressure.state(),
                    player != null && isWritable(player), state.sentThisTick, state.totalSent));
        }
        return List.copyOf(snapshots);
    }

    /**
     * A player with no state gets a placeholder with zero counts, NORMAL pressure and writable
     * true rather than null.
     */
    public PlayerSnapshot playerSnapshot(UUID playerId, long tick) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            return new PlayerSnapshot(playerId, "<no pending state>", 0, 0, PressureState.NORMAL,
                    true, 0, 0);
        }
        ServerPlayer player = findPlayer(playerId);
        return new PlayerSnapshot(playerId, player == null ? "<offline>" : player.getGameProfile().getName(),
                state.pending(), state.queue.oldestAge(tick), state.pressure.state(),
                player != null && isWritable(player), state.sentThisTick, state.totalSent);
    }

    /**
     * Pushes one config into every component that holds limits, including each existing player
     * state; new player states read the same config field when created.
     */
    private void applyConfig(RuntimeConfig reloaded) {
        this.config = reloaded;
        sources.setMaximumSize(reloaded.maxPendingGlobalSources());
        globalBudget.reconfigure(reloaded.globalPayloadRate(), reloaded.globalPayloadBurst(),
                reloaded.globalByteRate(), reloaded.globalByteBurst());
        metrics.reconfigure(reloaded.metrics());
        encodedSizeEwma.reconfigure(reloaded.metrics().encodedSizeEwmaAlphaPercent());
        players.values().forEach(state -> state.reconfigure(reloaded));
    }

    /**
     * Turns the meter's running totals into per-tick deltas: for example 1,200 bytes total now and
     * 900 at the last tick gives a 300-byte batch for the EWMA and the profiler. Negative deltas
     * are clamped to zero, and the current reading then becomes the last one.
     */
    private void consumeEncodedTraffic() {
        encodedTraffic.snapshotInto(currentEncodedPackets, currentEncodedBytes);
        for (PayloadKind kind : PAYLOAD_KINDS) {
            int index = kind.ordinal();
            long packetDelta = Math.max(0, currentEncodedPackets[index] - lastEncodedPackets[index]);
            long byteDelta = Math.max(0, currentEncodedBytes[index] - lastEncodedBytes[index]);
            encodedSizeEwma.recordBatch(kind, packetDelta, byteDelta);
            abProfiler.recordEncodedBatch(kind, packetDelta, byteDelta);
        }
        System.arraycopy(currentEncodedPackets, 0, lastEncodedPackets, 0, PAYLOAD_KINDS.length);
        System.arraycopy(currentEncodedBytes, 0, lastEncodedBytes, 0, PAYLOAD_KINDS.length);
    }

    /**
     * Byte charge per delivery: the learned size, capped by the smaller of the per-player and
     * global byte bursts. With a learned 6,000, a player burst of 4,096 and a global burst of
     * 65,536 the entry is charged 4,096, so no single estimate exceeds what either budget is
     * configured to burst.
     */
    private int encodedBudgetBytes(PayloadKind kind) {
        int learned = encodedSizeEwma.estimate(kind, config.estimatedBytes(kind));
        return Math.min(learned, Math.min(config.perPlayerByteBurst(), config.globalByteBurst()));
    }

    /**
     * Runs only during an A/B profile. An open breaker cancels it without a restore, leaving the
     * breaker's fallback mode in place; otherwise the profiler's action may switch to ENFORCE or
     * restore the saved mode.
     */
    private void advanceAbProfile(long tick, long schedulerNanos) {
        if (!abProfiler.active()) {
            return;
        }
        if (circuitOpen) {
            abProfiler.cancel("aborted because circuit breaker opened");
            return;
        }
        AbProfiler.Action action = abProfiler.advance(tick, currentTickNanos(tick, schedulerNanos),
                realPlayerPings());
        if (action == AbProfiler.Action.SWITCH_TO_ENFORCE) {
            setModeInternal(SyncMode.ENFORCE, false);
        } else if (action == AbProfiler.Action.RESTORE_MODE) {
            restoreAbMode(abProfiler.restore());
        }
    }

    /**
     * Reads the server's stored duration for this tick from its array, indexed by tick modulo the
     * array length, and adds the scheduler's own time, each clamped at zero.
     */
    private long currentTickNanos(long tick, long schedulerNanos) {
        long[] tickTimes = server.getTickTimesNanos();
        long serverNanos = tickTimes[(int) (tick % tickTimes.length)];
        return Math.max(0L, serverNanos) + Math.max(0L, schedulerNanos);
    }

    /**
     * Two passes so the array is sized exactly; fake players are left out of both the count and
     * the ping list.
     */
    private int[] realPlayerPings() {
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        int count = 0;
        for (ServerPlayer player : online) {
            if (!player.isFakePlayer()) {
                count++;
            }
        }
        int[] result = new int[count];
        int index = 0;
        for (ServerPlayer player : online) {
            if (!player.isFakePlayer()) {
                result[index++] = player.connection.latency();
            }
        }
        return result;
    }

    /**
     * Reinstates the saved runtime override if there was one; otherwise it removes the override so
     * the configured mode applies.
     */
    private void restoreAbMode(AbProfiler.Restore restore) {
        if (restore.hadOverride()) {
            configManager.setRuntimeMode(restore.mode());
        } else {
            configManager.clearRuntimeModeOverride();
        }
        applyConfig(configManager.current());
    }

    private void cancelAbProfileWithoutRestore(String reason) {
        if (abProfiler.active()) {
            abProfiler.cancel(reason);
        }
    }

    /**
     * Under any non-NORMAL global pressure the kind's interval is multiplied, then capped. For
     * example interval 4 with multiplier 5 gives 20, and a cap of 15 yields 15. The product is
     * computed in long so a large multiplier cannot overflow before the cap is applied.
     */
    private int effectiveInterval(PayloadKind kind) {
        int multiplier = globalPressure == PressureState.NORMAL
                ? 1
                : config.scheduler().pressureIntervalMultiplier();
        long multiplied = (long) config.interval(kind) * multiplier;
        return (int) Math.min(config.scheduler().maxEffectiveIntervalTicks(), multiplied);
    }

    /**
     * Handles at most maxSourceWorkPerTick due sources: the post-increment test runs the body
     * exactly that many times (3 gives work 0, 1, 2) and not at all for zero or less. A failing
     * source falls back to its original send and counts as an internal failure, and the loop
     * continues with the next one.
     */
    private void processSources(long tick) {
        for (int work = 0; work++ < config.scheduler().maxSourceWorkPerTick();) {
            SourceCoalescer.State<SourceKey, SourceMarker> state = sources.pollDue(tick);
            if (state == null) {
                return;
            }
            try {
                materialize(state, tick);
            } catch (RuntimeException failure) {
                metrics.failOpen();
                attemptSourceFailOpen(state);
                internalFailure(tick, "source materialization", failure);
            }
        }
    }

    /**
     * No other key type can reach this point because SourceKey is sealed to these two.
     */
    private void materialize(SourceCoalescer.State<SourceKey, SourceMarker> state, long tick) {
        if (state.key() instanceof TileKey key) {
            materializeTile(key, state.generation(), tick);
        } else if (state.key() instanceof NetworkKey key) {
            materializeNetwork(key, state.generation(), tick);
        }
    }

    /**
     * A tile that no longer resolves is counted and invalidated in the coalescer. The payload is
     * built from the source's current state only when the target chunk has watchers, and one
     * Delivery object is shared by all of them.
     */
    private void materializeTile(TileKey key, long generation, long tick) {
        ResolvedTile resolved = resolveTile(key);
        if (resolved == null) {
            metrics.invalidBeforeMaterialize();
            sources.invalidate(key);
            return;
        }
        List<ServerPlayer> recipients = resolved.level().getChunkSource().chunkMap
                .getPlayers(new ChunkPos(key.targetPos()), false);
        if (recipients.isEmpty()) {
            return;
        }
        PacketUpdateTile payload = new PacketUpdateTile(resolved.source());
        metrics.payloadMaterialized(PayloadKind.MEK_TILE);
        Delivery delivery = new Delivery(key, PayloadKind.MEK_TILE, payload, generation);
        for (ServerPlayer player : recipients) {
            enqueueDelivery(player, delivery, tick);
        }
    }

    /**
     * The payload is built lazily at the first tracking player, so a network nobody tracks costs
     * no packet construction and is not counted as materialized; every tracking player shares the
     * one Delivery.
     */
    private void materializeNetwork(NetworkKey key, long generation, long tick) {
        DynamicBufferedNetwork<?, ?, ?, ?> network = resolveNetwork(key);
        if (network == null) {
            metrics.invalidBeforeMaterialize();
            sources.invalidate(key);
            return;
        }
        Delivery delivery = null;
        Range3D range = network.getPacketRange();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isTracking(player, range)) {
                continue;
            }
            if (delivery == null) {
                CustomPacketPayload payload = freshNetworkPayload(network, key.kind());
                metrics.payloadMaterialized(key.kind());
                delivery = new Delivery(key, key.kind(), payload, generation);
            }
            enqueueDelivery(player, delivery, tick);
        }
    }

    /**
     * The player's state is created on first delivery with the current config. Each entry carries
     * the source generation and the player's tracking epoch for the key, both compared again in
     * sendOne, plus a deadline of tick plus the kind's deadline, a byte charge and the kind's
     * priority.
     */
    private void enqueueDelivery(ServerPlayer player, Delivery delivery, long tick) {
        PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState(config));
        long trackingEpoch = state.epochFor(delivery.key());
        LatestWriteWinsQueue.OfferResult result = state.queue.offer(delivery.key(), delivery,
                delivery.generation(), tick, tick + config.deadline(delivery.kind()), trackingEpoch,
                encodedBudgetBytes(delivery.kind()), delivery.kind().priority());
        if (result == LatestWriteWinsQueue.OfferResult.REPLACED) {
            metrics.recipientReplaced(delivery.kind());
        } else if (result == LatestWriteWinsQueue.OfferResult.FULL) {
            // Queue is full: send directly rather than drop the update.
            metrics.failOpen();
            player.connection.send(new ClientboundCustomPayloadPacket(delivery.payload()));
            metrics.directFailOpenSent(delivery.kind());
        } else {
            metrics.recipientEnqueued(delivery.kind());
        }
    }

    /**
     * The first loop drops states whose player can't be found. The second refills per-player
     * budgets, updates each player's pressure from writability and queue length, and takes global
     * pressure as the worst of them. Finally the queues drain round-robin within the global
     * payload allowance, which was refilled before any player was checked.
     */
    private void flushPlayers(long tick) {
        if (players.isEmpty()) {
            globalPressure = PressureState.NORMAL;
            return;
        }
        RuntimeConfig current = this.config;
        globalBudget.refill();
        Iterator<Map.Entry<UUID, PlayerState>> playerIterator = players.entrySet().iterator();
        while (playerIterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = playerIterator.next();
            if (findPlayer(entry.getKey()) == null) {
                entry.getValue().clearForLifecycle();
                playerIterator.remove();
            }
        }
        playerDrainBuffer.clear();
        playerDrainBuffer.addAll(players.entrySet());
        if (playerDrainBuffer.isEmpty()) {
            globalPressure = PressureState.NORMAL;
            return;
        }

        boolean anyCritical = false;
        boolean anyPressure = false;
        int totalPending = 0;
        for (Map.Entry<UUID, PlayerState> entry : playerDrainBuffer) {
            ServerPlayer player = findPlayer(entry.getKey());
            PlayerState state = entry.getValue();
            state.beginTick(current);
            PressureState before = state.pressure.state();
            PressureState after = state.pressure.update(isWritable(player), state.pending(),
                    current.softPendingPerPlayer(), current.criticalPendingPerPlayer(),
                    current.criticalUnwritableTicks(), current.recoveryWritableTicks());
            if (before != after && current.logging().logPressureTransitions()) {
                MekSyncOptimizer.logPressureTransition(player, before, after, state.pending());
            }
            totalPending += state.pending();
            anyCritical |= after == PressureState.CRITICAL;
            anyPressure |= after != PressureState.NORMAL;
        }
        // One player in PRESSURE and one in CRITICAL gives CRITICAL; all NORMAL gives NORMAL.
        // effectiveInterval reads this value until the next flush recomputes it.
        globalPressure = anyCritical ? PressureState.CRITICAL
                : anyPressure ? PressureState.PRESSURE : PressureState.NORMAL;
        metrics.pressureTick(globalPressure, totalPending);
        FairRoundRobin.DrainResult drained = FairRoundRobin.drain(playerDrainBuffer, playerCursor,
                globalBudget.availablePayloads(), drainEntry -> {
                    ServerPlayer recipient = findPlayer(drainEntry.getKey());
                    return recipient != null && sendOne(recipient, drainEntry.getValue(), tick);
                });
        playerCursor = drained.nextCursor();
    }

    /**
     * Returns true when one entry left the queue, whether it was sent or discarded as stale, and
     * false when the player is unwritable, has reached its per-tick cap, has nothing eligible, or
     * is out of budget.
     */
    private boolean sendOne(ServerPlayer player, PlayerState state, long tick) {
        if (!isWritable(player) || state.sentThisTick >= state.maximumSendsThisTick(config)) {
            return false;
        }
        int maximumPriority = PressurePolicy.maximumPriority(state.pressure.state());
        // Overdue entries are preferred until overdueQuota sends have been spent this tick; if
        // none is overdue, the queue is polled again without that preference. maximumPriority
        // limits which entries may go out under the player's pressure state.
        boolean preferOverdue = state.overdueSentThisTick < state.overdueQuota();
        LatestWriteWinsQueue.Entry<SourceKey, Delivery> entry = state.queue.poll(tick, preferOverdue, maximumPriority);
        if (entry == null && preferOverdue) {
            entry = state.queue.poll(tick, false, maximumPriority);
        }
        if (entry == null) {
            return false;
        }
        Delivery delivery = entry.value();
        // An entry is stale when the player's tracking for the key changed after it was queued,
        // the source generation no longer matches, or the player no longer sees the target. It is
        // dropped without sending.
        if (entry.trackingEpoch() != state.epochFor(delivery.key())
                || sources.generation(delivery.key()) != entry.sourceGeneration()
                || !validForPlayer(player, delivery.key())) {
            metrics.invalidBeforeSend();
            return true;
        }
        // Both budgets are checked before either is charged, so a global refusal never leaves
        // player tokens spent; the entry goes back to the front of the queue and keeps its place.
        if (!state.budget.canConsume(1, entry.estimatedBytes())
                || !globalBudget.canConsume(1, entry.estimatedBytes())) {
            state.queue.restoreFirst(entry);
            metrics.recipientDeferred(delivery.kind());
            return false;
        }
        state.budget.tryConsume(1, entry.estimatedBytes());
        globalBudget.tryConsume(1, entry.estimatedBytes());
        player.connection.send(new ClientboundCustomPayloadPacket(delivery.payload()));
        state.sentThisTick++;
        state.totalSent++;
        // An entry sent at or after its deadline counts against the overdue quota.
        if (entry.deadlineTick() <= tick) {
            state.overdueSentThisTick++;
        }
        metrics.recipientSent(delivery.kind());
        return true;
    }

    /**
     * Tile keys need the player in the key's dimension and among the chunk map's watchers of the
     * target chunk; network keys reuse the view-distance test against the network's packet range.
     */
    private boolean validForPlayer(ServerPlayer player, SourceKey sourceKey) {
        if (sourceKey instanceof TileKey key) {
            ResolvedTile resolved = resolveTile(key);
            return resolved != null
                    && player.level().dimension() == key.dimension()
                    && isChunkTracked(resolved.level(), player, key.targetPos());
        }
        NetworkKey key = (NetworkKey) sourceKey;
        DynamicBufferedNetwork<?, ?, ?, ?> network = resolveNetwork(key);
        return network != null && isTracking(player, network.getPacketRange());
    }

    /**
     * Returns null rather than loading chunks. Both positions must lie in loaded chunks, both
     * block entities must be present, not removed and of the same registered types as when the key
     * was made, and the source must still be a TileEntityUpdateable.
     */
    private ResolvedTile resolveTile(TileKey key) {
        ServerLevel level = server.getLevel(key.dimension());
        if (level == null || !chunkLoaded(level, key.sourcePos()) || !chunkLoaded(level, key.targetPos())) {
            return null;
        }
        BlockEntity source = level.getBlockEntity(key.sourcePos());
        BlockEntity target = level.getBlockEntity(key.targetPos());
        if (!(source instanceof TileEntityUpdateable updateable) || target == null
                || !key.sourceType().equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(source.getType()))
                || !key.targetType().equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(target.getType()))
                || source.isRemoved() || target.isRemoved()) {
            return null;
        }
        return new ResolvedTile(level, updateable, target);
    }

    /**
     * Looks the UUID up in the per-tick index and rejects IDs marked ambiguous, networks whose
     * UUID changed, networks now in another dimension, and kinds the network can't produce. Each
     * outcome is counted as a hit or a miss.
     */
    private DynamicBufferedNetwork<?, ?, ?, ?> resolveNetwork(NetworkKey key) {
        ensureNetworkIndex();
        DimensionNetworkIndex dimensionIndex = networkIndex.get(key.dimension());
        if (dimensionIndex == null || dimensionIndex.ambiguous.contains(key.networkId())) {
            networkIndexMisses++;
            return null;
        }
        DynamicBufferedNetwork<?, ?, ?, ?> network = dimensionIndex.networks.get(key.networkId());
        if (network == null || !key.networkId().equals(network.getUUID())) {
            networkIndexMisses++;
            return null;
        }
        if (!(network.getWorld() instanceof ServerLevel level)
                || level.dimension() != key.dimension()
                || !networkMatchesKind(network, key.kind())) {
            networkIndexMisses++;
            return null;
        }
        networkIndexHits++;
        return network;
    }

    /**
     * Rebuilt at most once per server tick from the transmitter network registry, keyed by
     * dimension and then UUID; dimension maps are cleared and reused, not removed. If two
     * different network objects report one UUID in a dimension, that UUID is removed and listed as
     * ambiguous and later candidates with it are skipped, while the same object seen twice changes
     * nothing. For example, networks A then B with UUID u leave no entry for u and ambiguous
     * holding u.
     */
    private void ensureNetworkIndex() {
        long tick = server.getTickCount();
        if (networkIndexTick == tick) {
            return;
        }
        networkIndexTick = tick;
        networkIndexRebuilds++;
        networkIndexEntries = 0;
        for (DimensionNetworkIndex index : networkIndex.values()) {
            index.clear();
        }
        CompatibilityStatus.markHit("TransmitterNetworkRegistryAccessor");
        for (DynamicNetwork<?, ?, ?> candidate : TransmitterNetworkRegistryAccessor.selvavio$getNetworks()) {
            if (!(candidate instanceof DynamicBufferedNetwork<?, ?, ?, ?> buffered)
                    || !(candidate.getWorld() instanceof ServerLevel level)) {
                continue;
            }
            networkIndexScanned++;
            DimensionNetworkIndex dimensionIndex = networkIndex.computeIfAbsent(
                    level.dimension(), ignored -> new DimensionNetworkIndex());
            UUID networkId = candidate.getUUID();
            if (dimensionIndex.ambiguous.contains(networkId)) {
                continue;
            }
            DynamicBufferedNetwork<?, ?, ?, ?> previous = dimensionIndex.networks.putIfAbsent(networkId, buffered);
            if (previous == null) {
                networkIndexEntries++;
            }
            if (previous != null && previous != buffered) {
                dimensionIndex.networks.remove(networkId);
                dimensionIndex.ambiguous.add(networkId);
                networkIndexEntries--;
                networkIndexAmbiguous++;
            }
        }
    }

    /**
     * NETWORK_SCALE applies to any buffered network, the content kinds require the matching
     * subclass, and MEK_TILE never matches a network.
     */
    private static boolean networkMatchesKind(DynamicBufferedNetwork<?, ?, ?, ?> network, PayloadKind kind) {
        return switch (kind) {
            case NETWORK_SCALE -> true;
            case FLUID_NETWORK -> network instanceof FluidNetwork;
            case CHEMICAL_NETWORK -> network instanceof ChemicalNetwork;
            case MEK_TILE -> false;
        };
    }

    /**
     * Builds the payload from the network's current state rather than from the one captured at
     * enqueue time; resolveNetwork has already checked the kind with networkMatchesKind, so the
     * casts hold.
     */
    private static CustomPacketPayload freshNetworkPayload(DynamicBufferedNetwork<?, ?, ?, ?> network, PayloadKind kind) {
        return switch (kind) {
            case NETWORK_SCALE -> new PacketNetworkScale(network);
            case FLUID_NETWORK -> {
                FluidNetwork fluid = (FluidNetwork) network;
                yield new PacketFluidNetworkContents(fluid.getUUID(), fluid.lastFluid.copy());
            }
            case CHEMICAL_NETWORK -> {
                ChemicalNetwork chemical = (ChemicalNetwork) network;
                yield new PacketChemicalNetworkContents(chemical.getUUID(), chemical.lastChemical);
            }
            case MEK_TILE -> throw new IllegalArgumentException("Tile payload requested from network");
        };
    }

    /**
     * Rebuilds the payload as a new instance, with the fluid stack copied, so the marker's
     * fallback is a separate object from the one the caller passed in.
     */
    private static CustomPacketPayload copyFallback(CustomPacketPayload payload) {
        if (payload instanceof PacketNetworkScale scale) {
            return new PacketNetworkScale(scale.networkID(), scale.scale());
        }
        if (payload instanceof PacketFluidNetworkContents fluid) {
            return new PacketFluidNetworkContents(fluid.networkID(), fluid.fluid().copy());
        }
        if (payload instanceof PacketChemicalNetworkContents chemical) {
            return new PacketChemicalNetworkContents(chemical.networkID(), chemical.chemical());
        }
        throw new IllegalArgumentException("Unknown network payload: " + payload.type().id());
    }

    /**
     * Returns null for any other payload class.
     */
    private static UUID payloadNetworkId(CustomPacketPayload payload) {
        if (payload instanceof PacketNetworkScale scale) {
            return scale.networkID();
        }
        if (payload instanceof PacketFluidNetworkContents fluid) {
            return fluid.networkID();
        }
        if (payload instanceof PacketChemicalNetworkContents chemical) {
            return chemical.networkID();
        }
        return null;
    }

    /**
     * Sends the update as it would have gone without the scheduler, inside HookBypass.run, which
     * pairs with the HookBypass.active() checks at the top of both enqueue methods. Tile keys
     * rebuild from the live tile; network keys need both a resolvable network and the stored
     * fallback, which tile markers never have. A failure here is logged and counted but not
     * rethrown, so processSources continues.
     */
    private void attemptSourceFailOpen(SourceCoalescer.State<SourceKey, SourceMarker> state) {
        try {
            if (state.key() instanceof TileKey key) {
                ResolvedTile resolved = resolveTile(key);
                if (resolved != null) {
                    HookBypass.run(() -> resolved.source().sendUpdatePacket(resolved.target()));
                }
            } else if (state.key() instanceof NetworkKey key) {
                DynamicBufferedNetwork<?, ?, ?, ?> network = resolveNetwork(key);
                CustomPacketPayload fallback = state.marker().fallbackPayload();
                if (network != null && fallback != null) {
                    HookBypass.run(() -> PacketUtils.sendToAllTracking(network, fallback));
                }
            }
        } catch (RuntimeException failOpenFailure) {
            metrics.failOpen();
            internalFailure(server.getTickCount(), "fail-open fallback", failOpenFailure);
        }
    }

    /**
     * Tests the range's x and z extent against a square around the player's block position,
     * widened by the view distance in chunks times 16 blocks; a view distance of 10 gives 160
     * blocks each way. The dimension must match, and height is not considered.
     */
    private boolean isTracking(ServerPlayer player, Range3D range) {
        if (range.dimension() != player.level().dimension()) {
            return false;
        }
        BlockPos position = player.blockPosition();
        int view = server.getPlayerList().getViewDistance() * 16;
        int x = position.getX();
        int z = position.getZ();
        return x + view + 1.99999D > range.xMin()
                && range.xMax() + 0.99999D > x - view
                && z + view + 1.99999D > range.zMin()
                && range.zMax() + 0.99999D > z - view;
    }

    private static boolean isChunkTracked(ServerLevel level, ServerPlayer player, BlockPos position) {
        return level.getChunkSource().chunkMap.getPlayers(new ChunkPos(position), false).contains(player);
    }

    private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    /**
     * Fake players always count as writable; real players need an open connection whose Netty
     * channel reports writable.
     */
    private static boolean isWritable(ServerPlayer player) {
        return player.isFakePlayer() || (player.connection.getConnection().isConnected()
                && player.connection.getConnection().channel().isWritable());
    }

    /**
     * Falls back to a linear scan of the online list when the indexed lookup misses.
     */
    private ServerPlayer findPlayer(UUID playerId) {
        ServerPlayer indexed = server.getPlayerList().getPlayer(playerId);
        if (indexed != null) {
            return indexed;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (playerId.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Logs at most once per errorCooldownTicks; failures inside the cooldown still count toward
     * the breaker.
     */
    private void logFailure(long tick, String operation, RuntimeException failure) {
        if (tick - lastErrorLogTick >= config.logging().errorCooldownTicks()) {
            lastErrorLogTick = tick;
            MekSyncOptimizer.LOGGER.error("MekSyncOptimizer {} failed; affected traffic used fail-open.",
                    operation, failure);
        }
    }

    /**
     * With the breaker enabled, each failure's tick is appended after old ones are trimmed. The
     * breaker opens only in ENFORCE mode and only once until cleared: for example a maximum of 5
     * with a 10-second window (200 ticks) opens on the fifth failure between ticks 1000 and 1199,
     * and the runtime mode then becomes fallbackMode.
     */
    private void internalFailure(long tick, String operation, RuntimeException failure) {
        logFailure(tick, operation, failure);
        RuntimeConfig.CircuitBreakerConfig breaker = config.circuitBreaker();
        if (!breaker.enabled()) {
            return;
        }
        trimFailureWindow(tick);
        internalFailureTicks.addLast(tick);
        if (!circuitOpen
                && config.mode() == SyncMode.ENFORCE
                && internalFailureTicks.size() >= breaker.maxInternalFailures()) {
            circuitOpen = true;
            circuitReason = operation + ": " + failure.getClass().getSimpleName()
                    + " (" + internalFailureTicks.size() + " failures/"
                    + breaker.windowSeconds() + "s)";
            configManager.setRuntimeMode(breaker.fallbackMode());
            applyConfig(configManager.current());
            MekSyncOptimizer.LOGGER.error("SelvaVio sync circuit breaker opened; runtime mode changed to {}. "
                    + "An administrator must explicitly use /selvavio mode to re-enable. reason={}",
                    breaker.fallbackMode(), circuitReason);
        }
    }

    /**
     * The window is windowSeconds times 20 ticks; at tick 1000 with 10 seconds, ticks below 800
     * are removed and 800 is kept.
     */
    private void trimFailureWindow(long tick) {
        long firstAllowed = tick - config.circuitBreaker().windowSeconds() * 20L;
        while (!internalFailureTicks.isEmpty() && internalFailureTicks.peekFirst() < firstAllowed) {
            internalFailureTicks.removeFirst();
        }
    }

    /**
     * Caches each dimension's name string so metrics calls don't rebuild it for every request.
     */
    private String dimensionName(ResourceKey<Level> dimension) {
        return dimensionNames.computeIfAbsent(dimension, key -> key.location().toString());
    }

    private static long chunkLong(BlockPos position) {
        return ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
    }

    /**
     * Sealed, so materialize and validForPlayer cover every key with their TileKey and NetworkKey
     * branches.
     */
    public sealed interface SourceKey permits TileKey, NetworkKey {
        ResourceKey<Level> dimension();

        PayloadKind kind();
    }

    /**
     * Record equality over all five fields makes this the coalescing and queue key: the same
     * source updating the same target collapses to one pending entry.
     */
    public record TileKey(
            ResourceKey<Level> dimension,
            BlockPos sourcePos,
            ResourceLocation sourceType,
            BlockPos targetPos,
            ResourceLocation targetType
    ) implements SourceKey {
        @Override
        public PayloadKind kind() {
            return PayloadKind.MEK_TILE;
        }
    }

    /**
     * One key per network and kind, so a bundle's fluid and scale payloads coalesce separately.
     */
    public record NetworkKey(
            ResourceKey<Level> dimension,
            UUID networkId,
            PayloadKind kind
    ) implements SourceKey {
    }

    /**
     * Network keys carry a copy of the original payload for fail-open; tile keys use the shared
     * EMPTY marker, which holds no payload.
     */
    private record SourceMarker(CustomPacketPayload fallbackPayload) {
        private static final SourceMarker EMPTY = new SourceMarker(null);
    }

    /**
     * Shared by every recipient of one materialization; generation is the source generation at
     * that time and is checked again before sending.
     */
    private record Delivery(SourceKey key, PayloadKind kind, CustomPacketPayload payload, long generation) {
    }

    private record ResolvedTile(ServerLevel level, TileEntityUpdateable source, BlockEntity target) {
    }

    public record PlayerSnapshot(UUID playerId, String name, int pending, long oldestAgeTicks,
                                 PressureState pressure, boolean writable, int sentThisTick, long totalSent) {
    }

    public record NetworkIndexSnapshot(long rebuilds, long scannedEntries, long hits, long misses,
                                       long ambiguousIds, int currentEntries) {
    }

    /**
     * sentThisTick and overdueSentThisTick are reset in beginTick, while totalSent keeps growing
     * for the snapshots.
     */
    private static final class PlayerState {
        private final LatestWriteWinsQueue<SourceKey, Delivery> queue;
        private final DualBudget budget;
        private final PressureController pressure = new PressureController();
        private final TrackingEpochTracker epochs;
        private int overdueSharePercent;
        private int sentThisTick;
        private int overdueSentThisTick;
        private long totalSent;

        private PlayerState(RuntimeConfig config) {
            this.queue = new LatestWriteWinsQueue<>(config.maxPendingPerPlayer());
            this.budget = new DualBudget(config.perPlayerPayloadRate(), config.perPlayerPayloadBurst(),
                    config.perPlayerByteRate(), config.perPlayerByteBurst());
            this.epochs = new TrackingEpochTracker(config.scheduler().maxTrackedChunkEpochsPerPlayer());
            this.overdueSharePercent = config.scheduler().overdueSharePercent();
        }

        /**
         * Applied both by applyConfig and at every beginTick. When setMaximumChunks returns true,
         * the whole queue is cleared.
         */
        private void reconfigure(RuntimeConfig config) {
            queue.setMaximumSize(config.maxPendingPerPlayer());
            budget.reconfigure(config.perPlayerPayloadRate(), config.perPlayerPayloadBurst(),
                    config.perPlayerByteRate(), config.perPlayerByteBurst());
            if (epochs.setMaximumChunks(config.scheduler().maxTrackedChunkEpochsPerPlayer())) {
                queue.clear();
            }
            overdueSharePercent = config.scheduler().overdueSharePercent();
        }

        private void beginTick(RuntimeConfig config) {
            reconfigure(config);
            budget.refill();
            sentThisTick = 0;
            overdueSentThisTick = 0;
        }

        /**
         * The cap depends on the player's current pressure state through PressurePolicy.
         */
        private int maximumSendsThisTick(RuntimeConfig config) {
            return PressurePolicy.maximumSends(pressure.state(),
                    config.perPlayerPayloadRate(), config.perPlayerPayloadBurst());
        }

        /**
         * The overdue share of this tick's available payloads, never below one: 10 available at 25
         * percent gives 2, and 10 at 5 percent gives 0, which is raised to 1. Multiplying in long
         * avoids overflow.
         */
        private int overdueQuota() {
            return Math.max(1, (int) Math.min(Integer.MAX_VALUE,
                    (long) budget.availablePayloads() * overdueSharePercent / 100L));
        }

        private int pending() {
            return queue.size();
        }

        /**
         * Tile entries share their target chunk's epoch, and every network entry shares the
         * player's single network epoch.
         */
        private long epochFor(SourceKey key) {
            if (key instanceof TileKey tile) {
                return epochs.chunkEpoch(chunkLong(tile.targetPos()));
            }
            return epochs.networkEpoch();
        }

        /**
         * Tile entries aimed at the changed chunk are dropped, and so are all network entries,
         * which carry no chunk. If the epoch tracker reports overflow, the whole queue is cleared.
         */
        private void trackingChanged(long chunk) {
            boolean overflowed = epochs.trackingChanged(chunk);
            queue.removeIf(entry -> entry.key() instanceof TileKey tile && chunkLong(tile.targetPos()) == chunk);
            queue.removeIf(entry -> entry.key() instanceof NetworkKey);
            if (overflowed) {
                queue.clear();
            }
        }

        private void clearForLifecycle() {
            queue.clear();
            epochs.lifecycleChanged();
        }
    }

    /**
     * Rebuilt each tick by ensureNetworkIndex; a UUID is never in both collections at once.
     */
    private static final class DimensionNetworkIndex {
        private final Map<UUID, DynamicBufferedNetwork<?, ?, ?, ?>> networks = new HashMap<>();
        private final Set<UUID> ambiguous = new HashSet<>();

        private void clear() {
            networks.clear();
            ambiguous.clear();
        }
    }
}
