// Stand-in (stubs/): Mekanism's marker of a block entity that loads chunks.
package mekanism.common.lib.chunkloading;

import mekanism.common.tile.component.TileComponentChunkLoader;

public interface IChunkLoader {
    TileComponentChunkLoader<?> getChunkLoader();
}
