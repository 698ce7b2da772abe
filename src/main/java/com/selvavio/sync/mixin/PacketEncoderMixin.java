/*
 * Measures the encoded size of outgoing Mekanism payloads. After PacketEncoder.encode finishes,
 * the hook classifies the payload id and reports its kind and byte count to
 * MekSyncOptimizer.onPacketEncoded, which feeds the per-channel byte totals and the size estimate.
 */
package com.selvavio.sync.mixin;

import com.selvavio.sync.MekSyncOptimizer;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SafePayloadClassifier;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * This mixin has no remap = false, because PacketEncoder is a Minecraft class whose names are
 * mapped.
 */
@Mixin(PacketEncoder.class)
public abstract class PacketEncoderMixin {
    /**
     * Counts each encoded Mekanism payload the classifier knows. The encoder writes every packet
     * into a fresh buffer, so its readable bytes are that packet's encoded size.
     */
    @Inject(
        method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;"
                + "Lio/netty/buffer/ByteBuf;)V",
        at = @At("TAIL")
    )
    private void selvavio$onEncoded(ChannelHandlerContext context, Packet<?> packet, ByteBuf out, CallbackInfo ci) {
        // Only custom payload packets can carry a Mekanism payload, so every other packet goes
        // uncounted.
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            PayloadKind kind = SafePayloadClassifier.classifyOrNull(custom.payload().type().id());
            // classifyOrNull gives null for ids it does not know, and those packets are skipped.
            // At TAIL the buffer already holds the whole packet.
            if (kind != null) MekSyncOptimizer.onPacketEncoded(kind, out.readableBytes());
        }
    }
}
