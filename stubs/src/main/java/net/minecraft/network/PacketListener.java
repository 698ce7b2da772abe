// Stand-in (stubs/): Minecraft's packet listener marker.
package net.minecraft.network;

public interface PacketListener {
}
