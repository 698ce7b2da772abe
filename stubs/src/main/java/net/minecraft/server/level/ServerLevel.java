// Stand-in (stubs/): Minecraft's server world: block entities by position, chunk loading, saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** As in the game, asking for a block entity loads its chunk. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // There is no thread check here, so this answers from any thread, while Minecraft's Level
        // returns null when asked from a thread other than the server thread.
        chunkSource.loadForAccess(new ChunkPos(pos).toLong());
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null) {
            old.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        chunkSource.loadForAccess(new ChunkPos(pos).toLong());
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) {
            old.setRemoved();
        }
    }

    public List<BlockEntity> getBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                result.add(player);
            }
        }
        return result;
    }

    /** Ticks the block entities of ticking chunks; chunks loaded only for access unload first. */
    public void tick() {
        chunkSource.unloadAccessed();
        for (BlockEntity blockEntity : getBlockEntities()) {
            if (!blockEntity.isRemoved() && blockEntity instanceof TickingBlockEntity ticking
                    && chunkSource.isTicking(new ChunkPos(blockEntity.getBlockPos()).toLong())) {
                ticking.tick();
            }
        }
    }
}
