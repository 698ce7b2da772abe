// Stand-in (stubs/): a Mekanism machine that carries a chunk loader component (as one fitted with an
// Anchor Upgrade). It is always running, so it is always active.
package mekanism.common.tile;

import mekanism.common.lib.chunkloading.IChunkLoader;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class TileEntityChunkLoader extends TileEntityMekanism implements IChunkLoader {
    public static final BlockEntityType<TileEntityChunkLoader> TYPE =
            BlockEntityType.register("mekanism:chunk_loader", TileEntityChunkLoader::new);

    private final TileComponentChunkLoader<TileEntityChunkLoader> chunkLoaderComponent =
            new TileComponentChunkLoader<>(this);

    public TileEntityChunkLoader(BlockPos pos) {
        super(TYPE, pos);
        setActive(true);
    }

    @Override
    public TileComponentChunkLoader<TileEntityChunkLoader> getChunkLoader() {
        return chunkLoaderComponent;
    }
}
