// Stand-in (stubs/): NeoForge's fake player: a player with no client, so what it is sent goes nowhere.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile, BlockPos position) {
        super(level, profile, position);
        connection = new ServerGamePacketListenerImpl(new Connection(), 0) {
            @Override
            public void send(Packet<?> packet) {
            }
        };
    }

    @Override
    public boolean isFakePlayer() {
        return true;
    }
}
