// Stand-in (stubs/): Mekanism's machine block entity: an owner, an active state, and a server tick
// that runs the machine's update, then its chunk loader, then sends an update when asked to.
package mekanism.common.tile.base;

import java.util.UUID;

import mekanism.common.lib.chunkloading.IChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public abstract class TileEntityMekanism extends TileEntityUpdateable implements TickingBlockEntity {
    private UUID ownerUUID;
    private boolean active;

    protected TileEntityMekanism(BlockEntityType<?> type, BlockPos pos) {
        super(type, pos);
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID owner) { ownerUUID = owner; }
    public boolean getActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** Whether redstone and power let the machine run; the stand-in machines always have both. */
    public boolean canFunction() {
        return true;
    }

    /** The machine's own work for a tick; true asks for an update packet. */
    protected boolean onUpdateServer() {
        return false;
    }

    @Override
    public void tick() {
        boolean sendUpdate = onUpdateServer();
        if (this instanceof IChunkLoader loader) {
            loader.getChunkLoader().tickServer();
        }
        if (sendUpdate) {
            sendUpdatePacket();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (this instanceof IChunkLoader loader) {
            loader.getChunkLoader().removed();
        }
    }

    @Override
    public CompoundTag getReducedUpdateTag() {
        CompoundTag tag = super.getReducedUpdateTag();
        tag.putBoolean("active", active);
        return tag;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        tag.putBoolean("active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ownerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        active = tag.getBoolean("active");
    }
}
