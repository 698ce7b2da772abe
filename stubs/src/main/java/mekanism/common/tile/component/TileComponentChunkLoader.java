// Stand-in (stubs/): Mekanism's chunk loader component. Each tick it keeps its ticket on the tile's
// chunk in step with canOperate(): it registers the ticket when the tile may load and releases it
// when it may not, or when it moved, or when asked to refresh.
package mekanism.common.tile.component;

import mekanism.common.lib.chunkloading.IChunkLoader;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TileComponentChunkLoader<T extends TileEntityMekanism & IChunkLoader> {
    private final TileEntityMekanism tile;
    private ServerLevel prevWorld;
    private BlockPos prevPos;
    private boolean hasRegistered;

    public TileComponentChunkLoader(T tile) {
        this.tile = tile;
    }

    /** The machine loads chunks while it is active. */
    public boolean canOperate() {
        return tile.getActive();
    }

    public void tickServer() {
        refreshChunkTickets((ServerLevel) tile.getLevel(), tile.getBlockPos(), false);
    }

    public void refreshChunkTickets() {
        refreshChunkTickets((ServerLevel) tile.getLevel(), tile.getBlockPos(), true);
    }

    public void refreshChunkTickets(ServerLevel world, BlockPos pos, boolean ticketsChanged) {
        boolean canOperate = canOperate();
        if (hasRegistered && (!canOperate || ticketsChanged || world != prevWorld || !pos.equals(prevPos))) {
            releaseChunkTickets(prevWorld, prevPos);
        }
        if (!hasRegistered && canOperate) {
            registerChunkTickets(world);
        }
    }

    public void registerChunkTickets(ServerLevel world) {
        prevWorld = world;
        prevPos = tile.getBlockPos();
        world.getChunkSource().addRegionTicket(new ChunkPos(prevPos), this);
        hasRegistered = true;
    }

    public void releaseChunkTickets(ServerLevel world, BlockPos pos) {
        world.getChunkSource().removeRegionTicket(new ChunkPos(pos), this);
        hasRegistered = false;
        prevWorld = null;
        prevPos = null;
    }

    /** The tile was broken: its ticket goes with it. */
    public void removed() {
        if (hasRegistered) {
            releaseChunkTickets(prevWorld, prevPos);
        }
    }
}
