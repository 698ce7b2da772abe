/*
 * Routes each Mekanism transmitter-network broadcast through the sync optimizer: the hook on
 * PacketUtils.sendToAllTracking passes the network and its payloads to
 * MekSyncOptimizer.onNetworkUpdate, and cancels the broadcast when that returns true.
 */
package com.selvavio.sync.mixin;

import com.selvavio.sync.MekSyncOptimizer;

import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.network.PacketUtils;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false keeps the target descriptor as written, because PacketUtils is a Mekanism class
 * rather than a Minecraft one.
 */
@Mixin(value = PacketUtils.class, remap = false)
public abstract class MekPacketUtilsNetworkMixin {
    /**
     * Hands each network update to the sync optimizer first; the original send is skipped only
     * when the optimizer queued the update itself.
     */
    @Inject(
        method = "sendToAllTracking(Lmekanism/common/lib/transmitter/DynamicBufferedNetwork;"
                + "[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void selvavio$onSendToAllTracking(
        DynamicBufferedNetwork<?, ?, ?, ?> network, CustomPacketPayload[] payloads, CallbackInfo ci
    ) {
        // The hook runs at HEAD, so a cancel here skips the whole original body. A false result
        // leaves the send untouched.
        if (MekSyncOptimizer.onNetworkUpdate(network, payloads)) ci.cancel();
    }
}
