// Stand-in (stubs/): Mekanism's chemical network that fills a little with each update.
package mekanism.common.content.network;

import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;
import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.network.to_client.transmitter.PacketChemicalNetworkContents;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;

public class ChemicalNetwork extends DynamicBufferedNetwork<Object, ChemicalNetwork, ChemicalStack, Object> {
    public ChemicalStack lastChemical = new ChemicalStack("mekanism:hydrogen", 0);

    public ChemicalNetwork(UUID uuid, Level world, Range3D range) {
        super(uuid, world, range);
    }

    @Override
    protected CustomPacketPayload fill() {
        // Each call adds a fixed 100, so the scale reaches 1 after 100 calls; Mekanism's chemical
        // buffer holds what its transmitters actually carry.
        lastChemical = new ChemicalStack(lastChemical.chemical(), lastChemical.amount() + 100);
        currentScale = Math.min(1F, lastChemical.amount() / 10_000F);
        return new PacketChemicalNetworkContents(getUUID(), lastChemical.copy());
    }
}
