// Stand-in (stubs/): Mekanism's fluid network contents payload.
package mekanism.common.network.to_client.transmitter;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

public record PacketFluidNetworkContents(UUID networkID, FluidStack fluid) implements CustomPacketPayload {
    public static final Type<PacketFluidNetworkContents> TYPE =
            new Type<>(ResourceLocation.parse("mekanism:fluid_network"));

    @Override
    public Type<PacketFluidNetworkContents> type() {
        return TYPE;
    }
}
