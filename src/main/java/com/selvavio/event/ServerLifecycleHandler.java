/*
 * Creates the owner-loading manager once the server has started and clears it when stopping;
 * login, logout and post-tick events are forwarded only while a manager is set. When chunk-loading
 * support is reported unsupported, the manager stays null, so every forwarding handler does
 * nothing. The loader index is taken from the overworld's data storage, so one saved index covers
 * loaders in all dimensions.
 */
package com.selvavio.event;

import com.selvavio.SelvaVio;
import com.selvavio.gate.OwnerLoadingManager;
import com.selvavio.index.LoaderIndex;
import com.selvavio.sync.compat.CompatibilityStatus;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Wires the {@link OwnerLoadingManager} into the server's lifecycle and owner-presence events. */
@EventBusSubscriber(modid = SelvaVio.MOD_ID)
public final class ServerLifecycleHandler {
    private ServerLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!CompatibilityStatus.supported(CompatibilityStatus.Feature.CHUNK_LOADING)) {
            // Clearing here keeps a manager from an earlier start from staying active.
            SelvaVio.setManager(null);
            SelvaVio.LOGGER.error("SelvaVio chunk-loading protection is disabled/pass-through: {}",
                    CompatibilityStatus.summary(CompatibilityStatus.Feature.CHUNK_LOADING));
            return;
        }

        MinecraftServer server = event.getServer();
        // Loads the saved index under its ID, or creates an empty one if none exists yet.
        LoaderIndex index = server.overworld().getDataStorage()
                .computeIfAbsent(LoaderIndex.factory(), LoaderIndex.ID);
        // The new manager treats players already online as loadable owners.
        SelvaVio.setManager(new OwnerLoadingManager(server, index));
        SelvaVio.LOGGER.info("SelvaVio armed: chunk-loaders will follow owner online-state.");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // With no manager, later login, logout and tick events become no-ops.
        SelvaVio.setManager(null);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        OwnerLoadingManager manager = SelvaVio.manager();
        if (manager != null) {
            manager.onLogin(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OwnerLoadingManager manager = SelvaVio.manager();
        if (manager != null) {
            manager.onLogout(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        OwnerLoadingManager manager = SelvaVio.manager();
        if (manager != null) {
            // Each tick first ends expired grace periods, then reloads a limited batch of queued
            // loaders.
            manager.serverTick();
        }
    }
}
