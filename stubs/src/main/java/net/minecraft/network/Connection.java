// Stand-in (stubs/): Minecraft's connection to one client. The channel is a netty EmbeddedChannel
// with the PacketEncoder in its pipeline; the bytes that leave it are what the client received,
// counted here by channel.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final EmbeddedChannel channel = new EmbeddedChannel(new PacketEncoder<>());
    private final Map<String, Long> receivedPackets = new TreeMap<>();
    private long receivedBytes;

    public Channel channel() {
        return channel;
    }

    public boolean isConnected() {
        return channel.isOpen();
    }

    public void send(Packet<?> packet) {
        channel.writeAndFlush(packet);
        for (ByteBuf frame; (frame = channel.readOutbound()) != null; frame.release()) {
            receivedBytes += frame.readableBytes();
            receivedPackets.merge(PacketEncoder.readUtf(frame), 1L, Long::sum);
        }
    }

    public void disconnect() {
        channel.close();
    }

    /** Packets received so far, by channel. */
    public Map<String, Long> receivedPackets() {
        return receivedPackets;
    }

    public long receivedBytes() {
        return receivedBytes;
    }
}
