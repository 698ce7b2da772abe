// Stand-in (stubs/): Mekanism's packet helpers: a network's update goes to every player of its level
// whose view square overlaps the network's range.
package mekanism.common.network;

import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class PacketUtils {
    private PacketUtils() {
    }

    public static void sendToAllTracking(DynamicBufferedNetwork<?, ?, ?, ?> network, CustomPacketPayload... packets) {
        if (!(network.getWorld() instanceof ServerLevel level)) {
            return;
        }
        Range3D range = network.getPacketRange();
        int view = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            if ((range.xMin() >> 4) <= at.x + view && (range.xMax() >> 4) >= at.x - view
                    && (range.zMin() >> 4) <= at.z + view && (range.zMax() >> 4) >= at.z - view) {
                for (CustomPacketPayload packet : packets) {
                    player.connection.send(new ClientboundCustomPayloadPacket(packet));
                }
            }
        }
    }
}
