// Stand-in (stubs/): Mekanism's chemical network contents payload.
package mekanism.common.network.to_client.transmitter;

import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PacketChemicalNetworkContents(UUID networkID, ChemicalStack chemical) implements CustomPacketPayload {
    public static final Type<PacketChemicalNetworkContents> TYPE =
            new Type<>(ResourceLocation.parse("mekanism:chemical_network"));

    @Override
    public Type<PacketChemicalNetworkContents> type() {
        return TYPE;
    }
}
