// Stand-in (stubs/): Minecraft's player list: who is online, op levels, and the events the game posts
// as players join, leave, move and change dimension (chunk watch and unwatch follow each view change).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Op levels by player name, kept in the world save. */
    private final CompoundTag ops;
    /**
     * Fixed at 10 chunks; Minecraft's player list takes the view distance from the server settings
     * and can change it.
     */
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server, CompoundTag ops) {
        this.server = server;
        this.ops = ops;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getViewDistance() { return viewDistance; }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public void op(String name, int level) { ops.putInt(name.toLowerCase(java.util.Locale.ROOT), level); }
    public int getOpLevel(String name) { return ops.getInt(name.toLowerCase(java.util.Locale.ROOT)); }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        updateView(player, Set.of(), null);
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Set<Long> seen = view(player);
        players.remove(player);
        updateView(player, seen, player.level());
        // Closes the connection here, while Minecraft's remove runs after the player has already
        // disconnected and closes nothing itself.
        player.connection.getConnection().disconnect();
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Moves a player; a new level posts PlayerChangedDimensionEvent after the chunk changes. */
    public void teleport(ServerPlayer player, ServerLevel level, BlockPos position) {
        ServerLevel from = player.level();
        Set<Long> seen = view(player);
        player.setLocation(level, position);
        updateView(player, seen, from);
        if (from != level) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), level.dimension()));
        }
    }

    private Set<Long> view(ServerPlayer player) {
        Set<Long> chunks = new HashSet<>();
        if (players.contains(player)) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            for (int x = at.x - viewDistance; x <= at.x + viewDistance; x++) {
                for (int z = at.z - viewDistance; z <= at.z + viewDistance; z++) {
                    chunks.add(ChunkPos.asLong(x, z));
                }
            }
        }
        return chunks;
    }

    private void updateView(ServerPlayer player, Set<Long> seen, ServerLevel seenIn) {
        Set<Long> now = view(player);
        boolean sameLevel = seenIn == player.level();
        for (long chunk : seen) {
            if (!sameLevel || !now.contains(chunk)) {
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, new ChunkPos(chunk), seenIn));
            }
        }
        for (long chunk : now) {
            if (!sameLevel || !seen.contains(chunk)) {
                NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new LevelChunk(new ChunkPos(chunk)), player.level()));
            }
        }
    }
}
