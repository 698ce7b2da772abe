/*
 * Keeps Mekanism chunk-loader tickets only when both Mekanism's own canOperate check and the gate
 * agree. It also tells the gate whenever tickets are registered or released. Applied only when the
 * CHUNK_LOADING contracts match.
 */
package com.selvavio.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.selvavio.SelvaVio;
import com.selvavio.gate.ChunkLoadGate;
import com.selvavio.sync.compat.CompatibilityStatus;

import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.TileComponentChunkLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gate Mekanism chunk loaders: ticket refresh only keeps chunks forced while
 * ChunkLoadGate.shouldForceChunks allows it, and ticket registration/release
 * notify the gate via onLoaderActive.
 */
@Mixin(TileComponentChunkLoader.class)
public abstract class TileComponentChunkLoaderMixin {

    /**
     * The owning Mekanism tile, passed to the gate so each decision is made per machine.
     */
    @Shadow @Final private TileEntityMekanism tile;

    @ModifyExpressionValue(
        method = "refreshChunkTickets(Lnet/minecraft/server/level/ServerLevel;"
                + "Lnet/minecraft/core/BlockPos;Z)V",
        at = @At(value = "INVOKE",
                 target = "Lmekanism/common/tile/component/TileComponentChunkLoader;"
                        + "canOperate()Z")
    )
    private boolean selvavio$gateOnOwnerOnline(boolean canOperate) {
        // Recorded on every call, before the gate is consulted, so a hit proves the injection is
        // live even when the gate refuses.
        CompatibilityStatus.markHit("TileComponentChunkLoaderMixin");
        if (!canOperate) return false;
        ChunkLoadGate gate = SelvaVio.gate();
        // When Mekanism already said no, the gate is skipped. When there is no gate, Mekanism's
        // true passes through unchanged.
        return gate == null || gate.shouldForceChunks(tile);
    }

    @Inject(
        method = "registerChunkTickets(Lnet/minecraft/server/level/ServerLevel;)V",
        at = @At("HEAD")
    )
    private void selvavio$onRegister(ServerLevel level, CallbackInfo ci) {
        ChunkLoadGate gate = SelvaVio.gate();
        // Called at HEAD, before Mekanism changes any tickets. Release reports the same
        // onLoaderActive event as registration.
        if (gate != null) gate.onLoaderActive(tile, level);
    }

    @Inject(
        method = "releaseChunkTickets(Lnet/minecraft/server/level/ServerLevel;"
                + "Lnet/minecraft/core/BlockPos;)V",
        at = @At("HEAD")
    )
    private void selvavio$onRelease(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        ChunkLoadGate gate = SelvaVio.gate();
        if (gate != null) gate.onLoaderActive(tile, level);
    }
}
