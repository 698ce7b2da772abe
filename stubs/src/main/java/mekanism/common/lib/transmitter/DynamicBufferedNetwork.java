// Stand-in (stubs/): Mekanism's network with a buffer: a block range its updates are sent to, a fill
// scale, and an update that tells the players who see the range.
package mekanism.common.lib.transmitter;

import java.util.UUID;

import mekanism.common.lib.math.Range3D;
import mekanism.common.network.PacketUtils;
import mekanism.common.network.to_client.transmitter.PacketNetworkScale;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;

public abstract class DynamicBufferedNetwork<ACCEPTOR, NETWORK, BUFFER, TRANSMITTER>
        extends DynamicNetwork<ACCEPTOR, NETWORK, TRANSMITTER> {
    private final Range3D packetRange;
    public float currentScale;

    protected DynamicBufferedNetwork(UUID uuid, Level world, Range3D packetRange) {
        super(uuid, world);
        this.packetRange = packetRange;
    }

    public Range3D getPacketRange() {
        return packetRange;
    }

    /** The buffer changed: the network sends its new scale and contents. */
    public void onUpdate() {
        CustomPacketPayload contents = fill();
        PacketUtils.sendToAllTracking(this, new PacketNetworkScale(this), contents);
    }

    /** The buffer fills a little; returns the payload of its new contents. */
    protected abstract CustomPacketPayload fill();
}
