// Stand-in (stubs/): Mekanism's network fill-scale payload.
package mekanism.common.network.to_client.transmitter;

import java.util.UUID;

import mekanism.common.lib.transmitter.DynamicBufferedNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PacketNetworkScale(UUID networkID, float scale) implements CustomPacketPayload {
    public static final Type<PacketNetworkScale> TYPE = new Type<>(ResourceLocation.parse("mekanism:network_scale"));

    public PacketNetworkScale(DynamicBufferedNetwork<?, ?, ?, ?> network) {
        this(network.getUUID(), network.currentScale);
    }

    @Override
    public Type<PacketNetworkScale> type() {
        return TYPE;
    }
}
