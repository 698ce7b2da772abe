// Stand-in (stubs/): Mekanism's chemical network; each update it fills a little.
package mekanism.common.content.network;

import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;
import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.network.PacketUtils;
import mekanism.common.network.to_client.transmitter.PacketChemicalNetworkContents;
import mekanism.common.network.to_client.transmitter.PacketNetworkScale;

import net.minecraft.world.level.Level;

public class ChemicalNetwork extends DynamicBufferedNetwork<Object, ChemicalNetwork, ChemicalStack, Object> {
    public ChemicalStack lastChemical = new ChemicalStack("mekanism:hydrogen", 0);

    public ChemicalNetwork(UUID uuid, Level world, Range3D range) {
        super(uuid, world, range);
    }

    @Override
    public void onUpdate() {
        lastChemical = new ChemicalStack(lastChemical.chemical(), lastChemical.amount() + 100);
        currentScale = Math.min(1F, lastChemical.amount() / 10_000F);
        PacketUtils.sendToAllTracking(this, new PacketNetworkScale(this),
                new PacketChemicalNetworkContents(getUUID(), lastChemical.copy()));
    }
}
