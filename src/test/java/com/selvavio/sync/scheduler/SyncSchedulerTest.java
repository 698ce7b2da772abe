/*
 * Runs the scheduler against a test server and a config in a temporary folder, checking its
 * fallbacks. In enforce mode, three hook failures within 60 seconds of ticks open a circuit that
 * drops the mode to observe. An update for a player whose pending queue is full is sent at once.
 * Updates from another thread or inside a bypass are refused rather than queued.
 */
package com.selvavio.sync.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvavio.sync.config.ConfigManager;
import com.selvavio.sync.core.HookBypass;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SyncMode;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import mekanism.common.tile.TileEntityChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fail-open and the circuit breaker, in the plain stand-in world (no mixins). */
class SyncSchedulerTest {
    @TempDir
    Path folder;
    /**
     * JUnit makes a new test instance per method, so each test gets its own server and world.
     */
    private final MinecraftServer server = new MinecraftServer(new CompoundTag());
    private ConfigManager config;
    private SyncScheduler scheduler;

    @BeforeEach
    void start() throws Exception {
        server.start();
        // load() leaves a file at config.path(), which the queue test edits as JSON.
        config = new ConfigManager(folder);
        config.load();
        scheduler = new SyncScheduler(server, config);
        scheduler.setMode(SyncMode.ENFORCE);
    }

    private TileEntityChunkLoader tile(int x) {
        TileEntityChunkLoader tile = new TileEntityChunkLoader(new BlockPos(x, 64, 0));
        server.overworld().setBlockEntity(tile);
        return tile;
    }

    @Test
    void theCircuitOpensOnlyForEnoughFailuresInsideTheWindowInEnforce() {
        RuntimeException failure = new IllegalStateException("broken");
        scheduler.setMode(SyncMode.OBSERVE);
        // In observe mode three failures leave the circuit closed.
        for (int i = 0; i < 3; i++) {
            scheduler.hookFailure(failure);
        }
        assertFalse(scheduler.circuitOpen());

        scheduler.setMode(SyncMode.ENFORCE);
        scheduler.hookFailure(failure);
        scheduler.hookFailure(failure);
        // 1,201 ticks at 20 per second pass 60 seconds, so the two failures age out and the next
        // one alone is not enough.
        for (int tick = 0; tick <= 60 * 20; tick++) {
            server.tickServer();
        }
        scheduler.hookFailure(failure);
        assertFalse(scheduler.circuitOpen());
        scheduler.hookFailure(failure);
        // These two plus the one before make three inside the window, which opens the circuit and
        // sets the mode to observe.
        scheduler.hookFailure(failure);
        assertTrue(scheduler.circuitOpen());
        assertEquals(SyncMode.OBSERVE, scheduler.config().mode());
        assertEquals("hook enqueue: IllegalStateException (3 failures/60s)", scheduler.circuitReason());

        // Setting enforce again closes the circuit and clears the failure count.
        scheduler.setMode(SyncMode.ENFORCE);
        assertFalse(scheduler.circuitOpen());
        assertEquals(0, scheduler.recentInternalFailures());
    }

    @Test
    void aFullPlayerQueueSendsDirectly() throws Exception {
        JsonObject file = JsonParser.parseString(Files.readString(config.path())).getAsJsonObject();
        // One pending delivery per player and a zero per-tick and burst budget mean nothing
        // drains, so the second update meets a full queue; reload() applies the edited file.
        file.getAsJsonObject("scheduler").addProperty("maxPendingPerPlayer", 1);
        file.getAsJsonObject("budget").addProperty("perPlayerPayloadsPerTick", 0);
        file.getAsJsonObject("budget").addProperty("perPlayerBurstPayloads", 0);
        Files.writeString(config.path(), file.toString());
        scheduler.reload();
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "pat"),
                new BlockPos(0, 64, 0));
        player.connection = new ServerGamePacketListenerImpl(new Connection(), 0);
        server.getPlayerList().placeNewPlayer(player);

        TileEntityChunkLoader first = tile(0);
        TileEntityChunkLoader second = tile(1);
        assertTrue(scheduler.enqueueTile(first, first));
        scheduler.tick();
        assertTrue(scheduler.enqueueTile(second, second));
        scheduler.tick();
        // The first update stays pending while the second is sent directly, as both the
        // connection's packet count and the direct fail-open counter show.
        assertEquals(1, scheduler.pendingDeliveries());
        assertEquals(Map.of("mekanism:update_tile", 1L), player.connection.getConnection().receivedPackets());
        assertEquals(1, scheduler.metrics().snapshot(PayloadKind.MEK_TILE).directFailOpenSent());
    }

    @Test
    void updatesFromAnotherThreadOrABypassedResendAreNotQueued() {
        TileEntityChunkLoader tile = tile(0);
        // supplyAsync runs the call on a pool thread, where it is refused and counted as one
        // fail-open.
        assertFalse(CompletableFuture.supplyAsync(() -> scheduler.enqueueTile(tile, tile)).join());
        assertEquals(1, scheduler.metrics().failOpenCount());
        // A call inside HookBypass.run is refused too but adds no fail-open.
        HookBypass.run(() -> assertFalse(scheduler.enqueueTile(tile, tile)));
        assertEquals(1, scheduler.metrics().failOpenCount());
        // On the test thread the same tile is queued.
        assertTrue(scheduler.enqueueTile(tile, tile));
    }
}
