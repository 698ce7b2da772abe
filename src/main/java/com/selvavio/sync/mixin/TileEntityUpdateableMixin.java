package com.selvavio.sync.mixin;

import com.selvavio.sync.MekSyncOptimizer;

import mekanism.common.tile.base.TileEntityUpdateable;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TileEntityUpdateable.class, remap = false)
public abstract class TileEntityUpdateableMixin {
    /**
     * Hands each tile update to the sync optimizer first; the original send is skipped only when
     * the optimizer queued the update itself.
     */
    @Inject(
        method = "sendUpdatePacket(Lnet/minecraft/world/level/block/entity/BlockEntity;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void selvavio$onSendUpdatePacket(BlockEntity tracking, CallbackInfo ci) {
        if (MekSyncOptimizer.onTileUpdate((TileEntityUpdateable) (Object) this, tracking)) ci.cancel();
    }
}
