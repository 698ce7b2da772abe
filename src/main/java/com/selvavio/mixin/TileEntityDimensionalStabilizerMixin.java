/*
 * Applies the chunk gate to Mekanism's dimensional stabilizer. The canFunction result inside
 * onUpdateServer stays true only if the gate, when present, allows forcing chunks for this tile.
 */
package com.selvavio.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.selvavio.SelvaVio;
import com.selvavio.gate.ChunkLoadGate;
import com.selvavio.sync.compat.CompatibilityStatus;

import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.machine.TileEntityDimensionalStabilizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TileEntityDimensionalStabilizer.class)
public abstract class TileEntityDimensionalStabilizerMixin {

    @ModifyExpressionValue(
        method = "onUpdateServer()Z",
        at = @At(value = "INVOKE",
                 target = "Lmekanism/common/tile/machine/TileEntityDimensionalStabilizer;"
                        + "canFunction()Z")
    )
    private boolean selvavio$gateStabilizer(boolean canFunction) {
        CompatibilityStatus.markHit("TileEntityDimensionalStabilizerMixin");
        if (!canFunction) return false;
        ChunkLoadGate gate = SelvaVio.gate();
        // At runtime this is the stabilizer instance, so the double cast hands the gate a
        // TileEntityMekanism.
        return gate == null || gate.shouldForceChunks((TileEntityMekanism) (Object) this);
    }
}
