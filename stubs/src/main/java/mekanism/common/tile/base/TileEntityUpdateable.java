// Stand-in (stubs/): Mekanism's block entity that tells the players who see it about its changes.
package mekanism.common.tile.base;

import mekanism.common.network.to_client.PacketUpdateTile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class TileEntityUpdateable extends BlockEntity {
    protected TileEntityUpdateable(BlockEntityType<?> type, BlockPos pos) {
        super(type, pos);
    }

    /** What a client needs to draw this block entity. */
    public CompoundTag getReducedUpdateTag() {
        return new CompoundTag();
    }

    public void sendUpdatePacket() {
        sendUpdatePacket(this);
    }

    /** Sends this block entity's update to every player who sees the chunk of {@code tracking}. */
    public void sendUpdatePacket(BlockEntity tracking) {
        if (isRemoved() || !(getLevel() instanceof ServerLevel level)) {
            return;
        }
        PacketUpdateTile payload = new PacketUpdateTile(this);
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(new ChunkPos(tracking.getBlockPos()), false)) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload));
        }
    }
}
