/*
 * Forwards NeoForge server events into the mod. Server start and stop drive MekSyncOptimizer's
 * lifecycle, and each post-phase server tick runs the scheduler. Player logout, dimension change,
 * and chunk watch or unwatch are reported to the scheduler by player UUID. Commands are registered
 * on the dispatcher handed over by the register event.
 */
package com.selvavio.sync.event;

import com.selvavio.sync.MekSyncOptimizer;
import com.selvavio.sync.command.MekSyncCommands;
import com.selvavio.sync.scheduler.SyncScheduler;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = MekSyncOptimizer.MOD_ID)
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MekSyncOptimizer.start(event.getServer());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        MekSyncOptimizer.stop();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // Every scheduler-bound handler checks for a null scheduler and then does nothing, so
        // events that arrive when none is available are dropped.
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler != null) scheduler.tick();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler != null) scheduler.onPlayerLogout(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler != null) scheduler.onPlayerDimensionChange(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onWatch(ChunkWatchEvent.Watch event) {
        // Watch and unwatch are reported identically, as a change for that player and chunk, with
        // the chunk position packed into a long key.
        trackingChanged(event.getPlayer(), event.getPos().toLong());
    }

    @SubscribeEvent
    public static void onUnwatch(ChunkWatchEvent.UnWatch event) {
        trackingChanged(event.getPlayer(), event.getPos().toLong());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        MekSyncCommands.register(event.getDispatcher());
    }

    /**
     * Shared by watch and unwatch so both follow the same null check and key form.
     */
    private static void trackingChanged(ServerPlayer player, long chunkKey) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler != null) scheduler.onChunkTrackingChanged(player.getUUID(), chunkKey);
    }
}
