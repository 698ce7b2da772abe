// Stand-in (stubs/): Minecraft's packet; the stand-in PacketEncoder writes it in a plain text form.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** The name the encoder writes first: a payload's channel id, or the packet's own name. */
    default String channel() {
        return getClass().getSimpleName();
    }
}
