// Stand-in (stubs/): Mekanism's fluid network that fills a little with each update.
package mekanism.common.content.network;

import java.util.UUID;

import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.network.to_client.transmitter.PacketFluidNetworkContents;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidNetwork extends DynamicBufferedNetwork<Object, FluidNetwork, FluidStack, Object> {
    public FluidStack lastFluid = new FluidStack("minecraft:water", 0);

    public FluidNetwork(UUID uuid, Level world, Range3D range) {
        super(uuid, world, range);
    }

    @Override
    protected CustomPacketPayload fill() {
        // Each call adds a fixed 100, so the scale reaches 1 after 100 calls; Mekanism's fluid
        // buffer holds what its transmitters actually carry.
        lastFluid = new FluidStack(lastFluid.fluid(), lastFluid.amount() + 100);
        currentScale = Math.min(1F, lastFluid.amount() / 10_000F);
        return new PacketFluidNetworkContents(getUUID(), lastFluid.copy());
    }
}
