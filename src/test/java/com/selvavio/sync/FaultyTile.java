package com.selvavio.sync;

import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A Mekanism tile whose type cannot be read, so queueing its update fails inside the scheduler. */
public class FaultyTile extends TileEntityUpdateable {
    public FaultyTile(BlockPos pos) {
        super(null, pos);
    }

    @Override
    public BlockEntityType<?> getType() {
        throw new IllegalStateException("broken tile");
    }
}
