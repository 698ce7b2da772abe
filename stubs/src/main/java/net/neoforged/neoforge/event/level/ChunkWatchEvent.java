// Stand-in (stubs/): NeoForge's chunk watch events: a player starts or stops seeing a chunk.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkWatchEvent extends Event {
    private final ServerPlayer player;
    private final ChunkPos pos;

    protected ChunkWatchEvent(ServerPlayer player, ChunkPos pos) {
        this.player = player;
        this.pos = pos;
    }

    public ServerPlayer getPlayer() { return player; }
    public ChunkPos getPos() { return pos; }

    public static class Watch extends ChunkWatchEvent {
        /**
         * The level is dropped here and in UnWatch, unlike NeoForge, whose events return it from
         * getLevel.
         */
        public Watch(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
            super(player, chunk.getPos());
        }
    }

    public static class UnWatch extends ChunkWatchEvent {
        public UnWatch(ServerPlayer player, ChunkPos pos, ServerLevel level) {
            super(player, pos);
        }
    }
}
