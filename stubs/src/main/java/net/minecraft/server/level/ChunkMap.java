// Stand-in (stubs/): Minecraft's chunk map, here only who sees a chunk: the level's players whose
// view square (the view distance around their chunk) holds it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        int view = level.getServer().getPlayerList().getViewDistance();
        return level.players().stream().filter(player -> {
            ChunkPos at = new ChunkPos(player.blockPosition());
            return Math.abs(at.x - pos.x) <= view && Math.abs(at.z - pos.z) <= view;
        }).toList();
    }
}
