// Stand-in (stubs/): Mekanism's block entity update payload.
package mekanism.common.network.to_client;

import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PacketUpdateTile(BlockPos pos, CompoundTag updateTag) implements CustomPacketPayload {
    public static final Type<PacketUpdateTile> TYPE = new Type<>(ResourceLocation.parse("mekanism:update_tile"));

    public PacketUpdateTile(TileEntityUpdateable tile) {
        this(tile.getBlockPos(), tile.getReducedUpdateTag());
    }

    @Override
    public Type<PacketUpdateTile> type() {
        return TYPE;
    }
}
