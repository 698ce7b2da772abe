// Stand-in (stubs/): Minecraft's server side of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/**
 * The latency stays as constructed here, while Minecraft updates it from keep-alive replies.
 */
public class ServerGamePacketListenerImpl {
    protected final Connection connection;
    private final int latency;

    public ServerGamePacketListenerImpl(Connection connection, int latency) {
        this.connection = connection;
        this.latency = latency;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public int latency() {
        return latency;
    }

    public Connection getConnection() {
        return connection;
    }
}
