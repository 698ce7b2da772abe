package com.selvavio.mixin;

import mekanism.common.tile.machine.TileEntityDimensionalStabilizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(TileEntityDimensionalStabilizer.class)
public interface TileEntityDimensionalStabilizerInvoker {

    /**
     * Exposes Mekanism's onUpdateServer so SelvaVio code can call it directly.
     */
    @Invoker("onUpdateServer")
    boolean selvavio$invokeOnUpdateServer();
}
