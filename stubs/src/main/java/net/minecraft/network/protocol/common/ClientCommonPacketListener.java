// Stand-in (stubs/): Minecraft's client-side listener for packets of every phase.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
