/*
 * Static entry points that connect Mekanism's update hooks to one server-wide SyncScheduler. start
 * loads the configuration and arms the scheduler only when the sync feature passed its
 * compatibility check, and stop disarms it. The tile and network hooks read the volatile scheduler
 * once and return false whenever it is null or HookBypass is active, so Mekanism's own update runs
 * unchanged until start has armed the optimizer.
 */
package com.selvavio.sync;

import com.selvavio.SelvaVio;
import com.selvavio.config.SelvaVioConfig;
import com.selvavio.sync.compat.CompatibilityStatus;
import com.selvavio.sync.config.ConfigManager;
import com.selvavio.sync.config.RuntimeConfig;
import com.selvavio.sync.core.FailOpenGate;
import com.selvavio.sync.core.HookBypass;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.PressureState;
import com.selvavio.sync.scheduler.SyncScheduler;

import java.io.IOException;

import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class MekSyncOptimizer {
    public static final String MOD_ID = "selvavio";
    public static final Logger LOGGER = SelvaVio.LOGGER;
    /**
     * Volatile so that hook calls on other threads see the swaps made by start and stop, and a
     * null value means pass-through.
     */
    private static volatile SyncScheduler scheduler;
    private static volatile ConfigManager configManager;
    private MekSyncOptimizer() {}
    public static void initialize() {
        // Loads the configuration before any server exists; a failure is only logged, and the
        // hooks stay pass-through because the scheduler is still null.
        ConfigManager early = new ConfigManager(FMLPaths.CONFIGDIR.get());
        try { early.load(); LOGGER.info("SelvaVio configuration ready at {}.", early.path()); }
        catch (IOException | RuntimeException failure) { LOGGER.error("Could not create or load the unified SelvaVio configuration at {}; safe defaults remain active.", early.path(), failure); }
        LOGGER.info("SelvaVio sync optimizer loaded; compatibility={}, default behavior is pass-through until server start.", CompatibilityStatus.summary());
    }
    public static boolean onTileUpdate(final TileEntityUpdateable source, final BlockEntity trackingTarget) {
        CompatibilityStatus.markHit("TileEntityUpdateableMixin");
        if (HookBypass.active()) return false;
        // Read into a local once, so a concurrent stop between the null check and the enqueue
        // cannot turn into a NullPointerException.
        final SyncScheduler current = scheduler;
        if (current == null) return false;
        // The gate's result is returned as the cancel decision, with this scheduler's hookFailure
        // passed along as its failure callback.
        return FailOpenGate.shouldCancel(() -> current.enqueueTile(source, trackingTarget), current::hookFailure);
    }
    public static boolean onNetworkUpdate(final DynamicBufferedNetwork<?, ?, ?, ?> network, final CustomPacketPayload[] updates) {
        CompatibilityStatus.markHit("MekPacketUtilsNetworkMixin");
        if (HookBypass.active()) return false;
        final SyncScheduler current = scheduler;
        if (current == null) return false;
        return FailOpenGate.shouldCancel(() -> current.enqueueNetwork(network, updates), current::hookFailure);
    }
    /**
     * Byte accounting is not subject to HookBypass and is only recorded while a scheduler is
     * armed.
     */
    public static void onPacketEncoded(final PayloadKind kind, final int bytes) { CompatibilityStatus.markHit("PacketEncoderMixin"); final SyncScheduler current = scheduler; if (current != null) current.recordEncodedPacket(kind, bytes); }
    public static void start(final MinecraftServer server) {
        // Defaults are reset on each start, and again in stop, so a server started again in the
        // same process does not inherit the previous server's values.
        SelvaVioConfig.resetDefaults(); ConfigManager loadedConfig = new ConfigManager(FMLPaths.CONFIGDIR.get()); configManager = loadedConfig;
        // On a load failure, loaded falls back to the manager's current config, so the mode logged
        // below always has a value.
        RuntimeConfig loaded; try { loaded = loadedConfig.load(); } catch (IOException | RuntimeException failure) { loaded = loadedConfig.current(); LOGGER.error("Could not load unified SelvaVio configuration; safe defaults and sync OBSERVE are active.", failure); }
        // When sync is unsupported, configManager stays set but the scheduler remains null, so
        // every hook passes through.
        if (!CompatibilityStatus.supported()) { scheduler = null; LOGGER.error("MekSyncOptimizer is in UNSUPPORTED/PASS_THROUGH mode: {}. Chunk-loading configuration remains active.", CompatibilityStatus.summary()); return; }
        scheduler = new SyncScheduler(server, loadedConfig); LOGGER.info("MekSyncOptimizer armed for a call-chain-compatible Mekanism in {} mode; config={}", loaded.mode(), loadedConfig.path()); }
    /**
     * The field is cleared before old.clear(), so hook calls arriving during the clear already see
     * null and pass through.
     */
    public static void stop() { final SyncScheduler old = scheduler; scheduler = null; configManager = null; if (old != null) old.clear(); SelvaVioConfig.resetDefaults(); }
    public static SyncScheduler scheduler() { return scheduler; }
    public static ConfigManager configManager() { return configManager; }
    /**
     * PRESSURE and CRITICAL transitions log at warn and all other states at info.
     */
    public static void logPressureTransition(ServerPlayer player, PressureState old, PressureState current, int pending) {
        if (current == PressureState.PRESSURE || current == PressureState.CRITICAL) LOGGER.warn("MekSyncOptimizer player {} pressure {} -> {}, pending={}", player.getGameProfile().getName(), old, current, pending);
        else LOGGER.info("MekSyncOptimizer player {} pressure {} -> {}, pending={}", player.getGameProfile().getName(), old, current, pending);
    }
}
