package com.selvavio.gate;

import com.selvavio.SelvaVio;
import com.selvavio.config.SelvaVioConfig;
import com.selvavio.index.LoaderIndex;
import com.selvavio.mixin.TileEntityDimensionalStabilizerInvoker;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import mekanism.common.lib.chunkloading.IChunkLoader;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.machine.TileEntityDimensionalStabilizer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The single authority deciding which owners' loaders are allowed to hold their chunks forced.
 *
 * <p>An owner's loaders may force chunks while that owner is online or within the grace period.
 * When an owner comes back online, their known loaders are reloaded a few per tick.
 */
public final class OwnerLoadingManager implements ChunkLoadGate {
    private final MinecraftServer server;
    private final LoaderIndex index;
    /** Owners currently allowed to have their loaders load. */
    private final Set<UUID> loadableOwners = new HashSet<>();
    /** Owners whose grace period is still running: owner -> expiry tick. */
    private final Map<UUID, Long> graceUntilTick = new HashMap<>();
    /** Loaders waiting to be reloaded, drained a few per tick. */
    private final Queue<ReloadItem> reloadQueue = new ArrayDeque<>();

    private record ReloadItem(UUID owner, GlobalPos pos) {
    }

    public OwnerLoadingManager(MinecraftServer server, LoaderIndex index) {
        this.server = server;
        this.index = index;
        // Players already online are loadable from the start.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // No reload is queued for these players; only onLogin queues reloads.
            loadableOwners.add(player.getUUID());
        }
    }

    @Override
    public boolean shouldForceChunks(TileEntityMekanism tile) {
        if (!SelvaVioConfig.enabled()) {
            return true;                           // mod disabled: fully vanilla behaviour
        }
        UUID owner = tile.getOwnerUUID();
        if (owner == null) {
            return SelvaVioConfig.loadForOwnerlessLoaders();
        }
        // An offline owner still in grace remains in this set, so their loaders keep forcing until
        // expireGrace removes them.
        return loadableOwners.contains(owner);
    }

    @Override
    public void onLoaderActive(TileEntityMekanism tile, ServerLevel level) {
        UUID owner = tile.getOwnerUUID();
        // Ownerless loaders are never indexed, so they are never reloaded on login.
        if (owner != null) {
            index.track(owner, level.dimension(), tile.getBlockPos());
        }
    }

    /** Owner came online: remember them, cancel any grace countdown, reload their known loaders. */
    public void onLogin(UUID owner) {
        // True when rejoining within grace. Their loaders were never released, so nothing is
        // reloaded.
        boolean wasLoadable = loadableOwners.contains(owner);
        loadableOwners.add(owner);
        graceUntilTick.remove(owner);
        if (!wasLoadable) {
            // Drop any reloads still queued for this owner before enqueueing fresh ones.
            discardQueuedReloads(owner);
            enqueueReload(owner);
        }
    }

    /** Owner went offline: start a grace countdown, or cut them off immediately. */
    public void onLogout(UUID owner) {
        // Pending reloads are dropped only when the owner is cut off; during grace they still run.
        int grace = SelvaVioConfig.gracePeriodSeconds();
        if (grace <= 0) {
            discardQueuedReloads(owner);
            loadableOwners.remove(owner);
            graceUntilTick.remove(owner);
        } else {
            // The 20L keeps the sum in long arithmetic. For example, 30 s of grace at tick 1000
            // expires at 1000 + 600 = 1600. Logging out again restarts the countdown.
            graceUntilTick.put(owner, server.getTickCount() + grace * 20L);
        }
    }

    /** Per-tick housekeeping: expire grace periods and drain the reload queue. */
    public void serverTick() {
        // Expiry runs first, so an owner whose grace ends this tick has their queued reloads
        // skipped.
        expireGrace();
        processReloads();
    }

    private void expireGrace() {
        if (graceUntilTick.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Long>> it = graceUntilTick.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Inclusive: at tick 1600 in the example above the owner is already removed.
            if (now >= e.getValue()) {
                loadableOwners.remove(e.getKey());   // grace ran out while still offline
                it.remove();
            }
        }
    }

    private void enqueueReload(UUID owner) {
        for (GlobalPos pos : index.get(owner)) {
            reloadQueue.add(new ReloadItem(owner, pos));
        }
    }

    private void discardQueuedReloads(UUID owner) {
        reloadQueue.removeIf(item -> item.owner().equals(owner));
    }

    private void processReloads() {
        // Skipped items still use up budget. A budget of zero or less never drains the queue.
        int budget = SelvaVioConfig.reloadsPerTick();
        while (budget-- > 0) {
            ReloadItem item = reloadQueue.poll();
            if (item == null) {
                return;
            }
            if (!loadableOwners.contains(item.owner())) {
                continue;                            // owner dropped again before reload ran
            }
            reloadOne(item);
        }
    }

    private void reloadOne(ReloadItem item) {
        ServerLevel level = server.getLevel(item.pos().dimension());
        if (level == null) {
            // Reloads for an unknown dimension are pruned permanently, not retried.
            index.untrack(item.owner(), item.pos());
            return;
        }
        BlockPos pos = item.pos().pos();
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TileEntityMekanism tile && be instanceof IChunkLoader loader) {
            // The tile's actual owner is the authority; index entries for another owner are pruned.
            UUID actualOwner = tile.getOwnerUUID();
            // An ownerless tile has a null owner, so it fails this check and is pruned as well.
            if (!item.owner().equals(actualOwner)) {
                index.untrack(item.owner(), item.pos());
                if (SelvaVioConfig.logDebug()) {
                    SelvaVio.LOGGER.info("Pruned stale chunk-loader owner {} at {} in {}; current owner is {}",
                            item.owner(), pos, level.dimension().location(), actualOwner);
                }
                return;
            }

            if (tile instanceof TileEntityDimensionalStabilizer stabilizer && !stabilizer.getActive()) {
                // Run the inactive stabilizer's server update directly before refreshing its tickets.
                ((TileEntityDimensionalStabilizerInvoker) stabilizer).selvavio$invokeOnUpdateServer();
            }

            loader.getChunkLoader().refreshChunkTickets();
            if (SelvaVioConfig.logDebug()) {
                SelvaVio.LOGGER.info("Reloaded chunk-loader for {} at {} in {}",
                        item.owner(), pos, level.dimension().location());
            }
        } else {
            // Loader no longer exists there (block broken while away) - prune it.
            index.untrack(item.owner(), item.pos());
        }
    }
}
