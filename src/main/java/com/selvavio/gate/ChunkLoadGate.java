package com.selvavio.gate;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.server.level.ServerLevel;

/** Gates whether a loader's chunk tickets may be placed at this moment. */
public interface ChunkLoadGate {
    /** Whether a Mekanism tile's chunk tickets should be placed right now. */
    boolean shouldForceChunks(TileEntityMekanism tile);

    /** Called for an active loader so its position can be recorded for later reloading. */
    void onLoaderActive(TileEntityMekanism tile, ServerLevel level);
}
