// Stand-in (stubs/): Mekanism's Dimensional Stabilizer: active while it can function, and it loads
// chunks while active.
package mekanism.common.tile.machine;

import mekanism.common.lib.chunkloading.IChunkLoader;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike Mekanism's stabilizer, which loads a chosen area around itself, this stub loads only its
 * own chunk, and canFunction always returns true here.
 */
public class TileEntityDimensionalStabilizer extends TileEntityMekanism implements IChunkLoader {
    public static final BlockEntityType<TileEntityDimensionalStabilizer> TYPE =
            BlockEntityType.register("mekanism:dimensional_stabilizer", TileEntityDimensionalStabilizer::new);

    private final TileComponentChunkLoader<TileEntityDimensionalStabilizer> chunkLoaderComponent =
            new TileComponentChunkLoader<>(this);

    public TileEntityDimensionalStabilizer(BlockPos pos) {
        super(TYPE, pos);
    }

    @Override
    protected boolean onUpdateServer() {
        boolean sendUpdatePacket = super.onUpdateServer();
        boolean active = canFunction();
        if (active != getActive()) {
            setActive(active);
            sendUpdatePacket = true;
        }
        return sendUpdatePacket;
    }

    @Override
    public TileComponentChunkLoader<TileEntityDimensionalStabilizer> getChunkLoader() {
        return chunkLoaderComponent;
    }
}
