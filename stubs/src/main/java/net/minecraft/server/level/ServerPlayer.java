// Stand-in (stubs/): Minecraft's server-side player: a level, a position and a connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private ServerLevel level;
    private BlockPos position;

    public ServerPlayer(ServerLevel level, GameProfile profile, BlockPos position) {
        super(profile);
        this.level = level;
        this.position = position;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    /** Moves the player, in its level or into another; PlayerList posts the events that follow. */
    public void setLocation(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position;
    }
}
