// Stand-in (stubs/): Minecraft's custom payload packet, a plain replacement of the record of that name.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    @Override
    public String channel() {
        return payload.type().id().toString();
    }
}
