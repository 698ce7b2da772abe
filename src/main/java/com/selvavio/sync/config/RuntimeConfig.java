/*
 * Holds the whole sync configuration as one immutable record made of nested group records for
 * channels, budgets, scheduling, pressure, circuit breaking, metrics, logging and permissions. The
 * compact constructor rejects null groups, defaults() builds a baseline, and withRuntimeMode
 * derives a copy with a different effective mode. channel(kind) maps a PayloadKind to its group.
 * The flat accessors below read single values through it or through the other groups, so callers
 * need not know how settings are nested.
 */
package com.selvavio.sync.config;

import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SyncMode;

import java.util.Objects;

/**
 * configuredMode and mode are separate components. withRuntimeMode replaces only mode, so the two
 * can differ while configuredMode keeps the value given at construction.
 */
public record RuntimeConfig(
        int schemaVersion,
        SyncMode configuredMode,
        SyncMode mode,
        ChannelConfig mekTile,
        ChannelConfig networkScale,
        ChannelConfig fluidNetwork,
        ChannelConfig chemicalNetwork,
        BudgetConfig budget,
        SchedulerConfig scheduler,
        PressureConfig pressure,
        CircuitBreakerConfig circuitBreaker,
        MetricsConfig metrics,
        LoggingConfig logging,
        PermissionsConfig permissions
) {
    /**
     * Every reference component is checked, so a missing group fails here with a
     * NullPointerException rather than on first use. schemaVersion is a primitive, and no numeric
     * value is range-checked.
     */
    public RuntimeConfig {
        Objects.requireNonNull(configuredMode);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(mekTile);
        Objects.requireNonNull(networkScale);
        Objects.requireNonNull(fluidNetwork);
        Objects.requireNonNull(chemicalNetwork);
        Objects.requireNonNull(budget);
        Objects.requireNonNull(scheduler);
        Objects.requireNonNull(pressure);
        Objects.requireNonNull(circuitBreaker);
        Objects.requireNonNull(metrics);
        Objects.requireNonNull(logging);
        Objects.requireNonNull(permissions);
    }

    /**
     * Baseline values use schema 2 with both modes set to OBSERVE. Each ChannelConfig reads
     * enabled, interval, deadline and estimated bytes, so tiles are due every 10 ticks with a
     * 20-tick deadline and a 512-byte estimate. Every budget burst is twice its rate, for example
     * 40 payloads per player per tick with a burst of 80. Soft pressure starts at 4,096 pending,
     * and the critical threshold of 12,288 lies below the per-player pending cap of 16,384.
     */
    public static RuntimeConfig defaults() {
        return new RuntimeConfig(
                2,
                SyncMode.OBSERVE,
                SyncMode.OBSERVE,
                new ChannelConfig(true, 10, 20, 512),
                new ChannelConfig(true, 10, 20, 32),
                new ChannelConfig(true, 5, 10, 128),
                new ChannelConfig(true, 5, 10, 96),
                new BudgetConfig(40, 80, 120, 240, 131_072, 262_144, 524_288, 1_048_576),
                new SchedulerConfig(16_384, 32_768, 32, 2048, 4096, 2, 2000, 25),
                new PressureConfig(4096, 12_288, 20, 100),
                new CircuitBreakerConfig(true, 60, 3, SyncMode.OBSERVE),
                new MetricsConfig(300, 2048, 6000, 60, 10, 20, 40, 2),
                new LoggingConfig(200, true),
                new PermissionsConfig(2, 2)
        );
    }

    /**
     * Builds a new record with every component copied except mode, leaving this instance
     * unchanged; the nested group records are shared, not copied.
     */
    public RuntimeConfig withRuntimeMode(SyncMode runtimeMode) {
        return new RuntimeConfig(schemaVersion, configuredMode, runtimeMode, mekTile, networkScale,
                fluidNetwork, chemicalNetwork, budget, scheduler, pressure, circuitBreaker,
                metrics, logging, permissions);
    }

    /**
     * The switch has no default, so it must name every PayloadKind constant to compile, and a null
     * kind throws NullPointerException.
     */
    public ChannelConfig channel(PayloadKind kind) {
        return switch (kind) {
            case MEK_TILE -> mekTile;
            case NETWORK_SCALE -> networkScale;
            case FLUID_NETWORK -> fluidNetwork;
            case CHEMICAL_NETWORK -> chemicalNetwork;
        };
    }

    /**
     * These accessors only forward to channel(kind) or a nested group and add no checks or
     * fallbacks.
     */
    public boolean enabled(PayloadKind kind) { return channel(kind).enabled(); }
    public int interval(PayloadKind kind) { return channel(kind).intervalTicks(); }
    public int deadline(PayloadKind kind) { return channel(kind).deadlineTicks(); }
    public int estimatedBytes(PayloadKind kind) { return channel(kind).initialEstimatedBytes(); }
    public int perPlayerPayloadRate() { return budget.perPlayerPayloadsPerTick(); }
    public int perPlayerPayloadBurst() { return budget.perPlayerBurstPayloads(); }
    public int globalPayloadRate() { return budget.globalRecipientPayloadsPerTick(); }
    public int globalPayloadBurst() { return budget.globalBurstRecipientPayloads(); }
    public int perPlayerByteRate() { return budget.perPlayerEstimatedBytesPerTick(); }
    public int perPlayerByteBurst() { return budget.perPlayerBurstEstimatedBytes(); }
    public int globalByteRate() { return budget.globalEstimatedBytesPerTick(); }
    public int globalByteBurst() { return budget.globalBurstEstimatedBytes(); }
    public int maxPendingPerPlayer() { return scheduler.maxPendingPerPlayer(); }
    public int maxPendingGlobalSources() { return scheduler.maxPendingGlobalSources(); }
    public int maxPayloadsPerBundle() { return scheduler.maxPayloadsPerBundle(); }
    public int softPendingPerPlayer() { return pressure.softPendingPerPlayer(); }
    public int criticalPendingPerPlayer() { return pressure.criticalPendingPerPlayer(); }
    public int criticalUnwritableTicks() { return pressure.criticalUnwritableTicks(); }
    public int recoveryWritableTicks() { return pressure.recoveryWritableTicks(); }

    public record ChannelConfig(boolean enabled, int intervalTicks, int deadlineTicks, int initialEstimatedBytes) {}

    public record BudgetConfig(
            int perPlayerPayloadsPerTick,
            int perPlayerBurstPayloads,
            int globalRecipientPayloadsPerTick,
            int globalBurstRecipientPayloads,
            int perPlayerEstimatedBytesPerTick,
            int perPlayerBurstEstimatedBytes,
            int globalEstimatedBytesPerTick,
            int globalBurstEstimatedBytes
    ) {}

    public record SchedulerConfig(
            int maxPendingPerPlayer,
            int maxPendingGlobalSources,
            int maxPayloadsPerBundle,
            int maxSourceWorkPerTick,
            int maxTrackedChunkEpochsPerPlayer,
            int pressureIntervalMultiplier,
            int maxEffectiveIntervalTicks,
            int overdueSharePercent
    ) {}

    public record PressureConfig(int softPendingPerPlayer, int criticalPendingPerPlayer, int criticalUnwritableTicks, int recoveryWritableTicks) {}

    public record CircuitBreakerConfig(boolean enabled, int windowSeconds, int maxInternalFailures, SyncMode fallbackMode) {}

    public record MetricsConfig(
            int windowSeconds,
            int maxHotspotKeysPerSecond,
            int timingSamples,
            int topDefaultSeconds,
            int topDefaultLimit,
            int encodedSizeEwmaAlphaPercent,
            int abWarmupTicks,
            int abMinimumRealPlayers
    ) {}

    public record LoggingConfig(int errorCooldownTicks, boolean logPressureTransitions) {}

    public record PermissionsConfig(int readOpLevel, int adminOpLevel) {}
}
