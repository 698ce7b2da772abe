// Stand-in (stubs/): Minecraft's outbound packet encoder. It writes each packet plainly: its channel
// and then its text form, each as a length-prefixed UTF-8 string.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.Packet;

public class PacketEncoder<T extends PacketListener> extends MessageToByteEncoder<Packet<T>> {
    @Override
    protected void encode(ChannelHandlerContext context, Packet<T> packet, ByteBuf out) throws Exception {
        writeUtf(out, packet.channel());
        writeUtf(out, packet.toString());
    }

    static void writeUtf(ByteBuf out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    static String readUtf(ByteBuf in) {
        byte[] bytes = new byte[in.readInt()];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
