// Stand-in (stubs/): Mekanism's transmitter network: an id and the world it is in.
package mekanism.common.lib.transmitter;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class DynamicNetwork<ACCEPTOR, NETWORK, TRANSMITTER> {
    protected final UUID uuid;
    protected final Level world;

    protected DynamicNetwork(UUID uuid, Level world) {
        this.uuid = uuid;
        this.world = world;
    }

    public UUID getUUID() { return uuid; }
    public Level getWorld() { return world; }
}
