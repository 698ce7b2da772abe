package com.selvavio;

import com.selvavio.gate.ChunkLoadGate;
import com.selvavio.gate.OwnerLoadingManager;
import com.selvavio.sync.MekSyncOptimizer;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Mod entry point for SelvaVio.
 *
 * <p>Stops Mekanism from force-loading chunks for an owner who is offline, and reloads
 * them automatically when that owner rejoins.
 */
@Mod(SelvaVio.MOD_ID)
public final class SelvaVio {
    public static final String MOD_ID = "selvavio";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null whenever protection is not running: before server start, after stopping, or when
     * chunk-loading compatibility is unsupported. Volatile so a reader on any thread sees the
     * latest manager.
     */
    private static volatile OwnerLoadingManager manager;

    public SelvaVio(IEventBus modEventBus, ModContainer modContainer) {
        MekSyncOptimizer.initialize();

        LOGGER.info("SelvaVio initialised with chunk-loading protection and Mek sync optimization.");
    }

    /** Returns the active {@link ChunkLoadGate}, or {@code null} if none is set. */
    public static ChunkLoadGate gate() {
        // Returns the same object as manager(), typed as the gate interface, so it is null in
        // exactly the same cases.
        return manager;
    }

    /** Returns the active {@link OwnerLoadingManager}, or {@code null} outside a running server. */
    public static OwnerLoadingManager manager() {
        return manager;
    }

    public static void setManager(OwnerLoadingManager newManager) {
        manager = newManager;
    }
}
