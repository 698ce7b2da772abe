package com.selvavio.sync.config;

import com.selvavio.config.SelvaVioConfig;
import com.selvavio.sync.core.DualBudget;
import com.selvavio.sync.core.LatestWriteWinsQueue;
import com.selvavio.sync.core.SourceCoalescer;
import com.selvavio.sync.core.SyncMode;
import com.selvavio.sync.core.TrackingEpochTracker;
import com.selvavio.sync.metrics.EncodedSizeEwma;
import com.selvavio.sync.metrics.SyncMetrics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Owns the one unified config file: the chunk-loading values and every sync section. A load that
 * fails for any reason changes nothing, so the previous config stays in force.
 */
public final class ConfigManager {
    public static final String FILE_NAME = "selvavio.json";
    /** Every top-level entry the file must hold; a missing one rejects the whole file. */
    private static final List<String> SECTIONS = List.of("chunkLoading", "mode", "mekTile", "networkScale",
            "fluidNetwork", "chemicalNetwork", "budget", "scheduler", "pressure", "circuitBreaker", "metrics",
            "logging", "permissions");
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(SyncMode.class, (JsonDeserializer<SyncMode>) (json, type, context) -> {
                try {
                    return SyncMode.parse(json.getAsString());
                } catch (IllegalArgumentException unknown) {
                    throw new IllegalArgumentException("Unknown sync mode: " + json.getAsString());
                }
            })
            .create();

    private final Path path;
    private volatile RuntimeConfig configured = RuntimeConfig.defaults();
    /** Null while the configured mode is in effect; kept across reloads. */
    private volatile SyncMode runtimeModeOverride;
    private volatile Instant lastSuccessfulLoad;

    public ConfigManager(Path configDir) {
        this.path = configDir.resolve(FILE_NAME);
    }

    public Path path() {
        return path;
    }

    /**
     * Reads the file, writing it with the defaults first when it is absent, and applies the
     * chunk-loading values. Throws before anything is applied if the file cannot be read or used.
     */
    public synchronized RuntimeConfig load() throws IOException {
        if (Files.notExists(path)) {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new UnifiedFile(SelvaVioConfig.Values.defaults(),
                    RuntimeConfig.defaults())));
        }
        UnifiedFile file = parse(Files.readString(path));
        SelvaVioConfig.apply(file.chunkLoading());
        configured = file.runtime();
        lastSuccessfulLoad = Instant.now();
        return current();
    }

    /** Parses and checks the file without applying anything. */
    public RuntimeConfig validateFile() throws IOException {
        return parse(Files.readString(path)).runtime();
    }

    public RuntimeConfig current() {
        SyncMode override = runtimeModeOverride;
        return override == null ? configured : configured.withRuntimeMode(override);
    }

    public void setRuntimeMode(SyncMode mode) {
        runtimeModeOverride = mode;
    }

    public void clearRuntimeModeOverride() {
        runtimeModeOverride = null;
    }

    public boolean hasRuntimeModeOverride() {
        return runtimeModeOverride != null;
    }

    /** When the file was last loaded and applied, or null if it never was. */
    public Instant lastSuccessfulLoad() {
        return lastSuccessfulLoad;
    }

    private static UnifiedFile parse(String text) {
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        for (String section : SECTIONS) {
            if (!root.has(section) || root.get(section).isJsonNull()) {
                throw new IllegalArgumentException("Missing section: " + section);
            }
        }
        UnifiedFile file = GSON.fromJson(root, UnifiedFile.class);
        checkConsumers(file.runtime());
        return file;
    }

    /**
     * Builds what the scheduler builds from these values, so a value one of them refuses rejects
     * the file here instead of failing the scheduler later.
     */
    private static void checkConsumers(RuntimeConfig config) {
        new SyncMetrics(config.metrics());
        new EncodedSizeEwma(config.metrics().encodedSizeEwmaAlphaPercent());
        new SourceCoalescer<>(config.maxPendingGlobalSources());
        new LatestWriteWinsQueue<>(config.maxPendingPerPlayer());
        new TrackingEpochTracker(config.scheduler().maxTrackedChunkEpochsPerPlayer());
        new DualBudget(config.perPlayerPayloadRate(), config.perPlayerPayloadBurst(),
                config.perPlayerByteRate(), config.perPlayerByteBurst());
        new DualBudget(config.globalPayloadRate(), config.globalPayloadBurst(),
                config.globalByteRate(), config.globalByteBurst());
        if (config.circuitBreaker().fallbackMode() == null) {
            throw new IllegalArgumentException("Missing circuitBreaker.fallbackMode");
        }
    }

    /** The file's layout: the configured mode is stored once and is also the starting mode. */
    private record UnifiedFile(
            int schemaVersion,
            SelvaVioConfig.Values chunkLoading,
            SyncMode mode,
            RuntimeConfig.ChannelConfig mekTile,
            RuntimeConfig.ChannelConfig networkScale,
            RuntimeConfig.ChannelConfig fluidNetwork,
            RuntimeConfig.ChannelConfig chemicalNetwork,
            RuntimeConfig.BudgetConfig budget,
            RuntimeConfig.SchedulerConfig scheduler,
            RuntimeConfig.PressureConfig pressure,
            RuntimeConfig.CircuitBreakerConfig circuitBreaker,
            RuntimeConfig.MetricsConfig metrics,
            RuntimeConfig.LoggingConfig logging,
            RuntimeConfig.PermissionsConfig permissions
    ) {
        private UnifiedFile(SelvaVioConfig.Values chunkLoading, RuntimeConfig config) {
            this(config.schemaVersion(), chunkLoading, config.configuredMode(), config.mekTile(),
                    config.networkScale(), config.fluidNetwork(), config.chemicalNetwork(), config.budget(),
                    config.scheduler(), config.pressure(), config.circuitBreaker(), config.metrics(),
                    config.logging(), config.permissions());
        }

        private RuntimeConfig runtime() {
            return new RuntimeConfig(schemaVersion, mode, mode, mekTile, networkScale, fluidNetwork,
                    chemicalNetwork, budget, scheduler, pressure, circuitBreaker, metrics, logging, permissions);
        }
    }
}
