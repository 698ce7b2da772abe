/*
 * Tests OwnerLoadingManager directly against a fresh server. A login queues the owner's indexed
 * loaders and serverTick reloads them. Index entries whose position holds no loader owned by that
 * player are pruned.
 */
package com.selvavio.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavio.config.SelvaVioConfig;
import com.selvavio.index.LoaderIndex;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.common.tile.TileEntityChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The reload queue, in the plain stand-in world (no mixins): what it reloads and what it prunes. */
class OwnerLoadingManagerTest {
    private static final UUID ALICE = UUID.randomUUID();
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and an empty
     * index.
     */
    private final MinecraftServer server = new MinecraftServer(new CompoundTag());
    private final LoaderIndex index = LoaderIndex.factory().constructor().get();
    private ServerLevel level;
    private OwnerLoadingManager manager;

    @BeforeEach
    void start() {
        // SelvaVioConfig is static, so its defaults are restored before each test.
        SelvaVioConfig.resetDefaults();
        server.start();
        level = server.overworld();
        manager = new OwnerLoadingManager(server, index);
    }

    private BlockPos loader(int x, UUID owner) {
        BlockPos pos = new BlockPos(x, 64, 0);
        TileEntityChunkLoader loader = new TileEntityChunkLoader(pos);
        loader.setOwnerUUID(owner);
        level.setBlockEntity(loader);
        // The index entry always goes to ALICE, whatever owner the tile has. This is how the test
        // creates stale entries.
        index.track(ALICE, Level.OVERWORLD, pos);
        return pos;
    }

    @Test
    void staleEntriesArePrunedAndTheOwnersLoaderReloaded() {
        BlockPos mine = loader(0, ALICE);
        loader(1000, UUID.randomUUID());
        loader(2000, null);
        index.track(ALICE, Level.OVERWORLD, new BlockPos(3000, 64, 0));
        index.track(ALICE, ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_end")), mine);

        manager.onLogin(ALICE);
        manager.serverTick();
        // Of the five entries only mine survives. The other owner's loader, the ownerless loader,
        // the empty position and the End entry are all dropped.
        assertEquals(Set.of(GlobalPos.of(Level.OVERWORLD, mine)), index.get(ALICE));
        assertEquals(List.of(new ChunkPos(mine)), level.getChunkSource().getForcedChunks());
    }

    @Test
    void reloadsRunAFewPerTickAndALogoutDropsThoseStillQueued() {
        // With these values only one of ALICE's two loaders is reloaded in the first tick.
        SelvaVioConfig.apply(new SelvaVioConfig.Values(true, 0, false, 1, false));
        loader(0, ALICE);
        loader(1000, ALICE);
        manager.onLogin(ALICE);
        manager.serverTick();
        assertEquals(1, level.getChunkSource().getForcedChunks().size());
        // The logout drops ALICE's still-queued reload, so another player's login and a further
        // tick force nothing new.
        manager.onLogout(ALICE);
        manager.onLogin(UUID.randomUUID());
        manager.serverTick();
        assertEquals(1, level.getChunkSource().getForcedChunks().size());
    }
}
