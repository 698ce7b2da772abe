// Stand-in (stubs/): Minecraft's chunk source, here only which chunks are loaded. A chunk ticks while
// a ticket forces it or a player sees it; a chunk fetched for a block entity is loaded without
// ticking until the next tick.
package net.minecraft.server.level;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final Map<Long, Set<Object>> tickets = new HashMap<>();
    private final Set<Long> loadedForAccess = new HashSet<>();

    ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return isLoaded(ChunkPos.asLong(x, z)) ? new LevelChunk(new ChunkPos(x, z)) : null;
    }

    public void addRegionTicket(ChunkPos pos, Object owner) {
        tickets.computeIfAbsent(pos.toLong(), ignored -> new HashSet<>()).add(owner);
    }

    public void removeRegionTicket(ChunkPos pos, Object owner) {
        Set<Object> owners = tickets.get(pos.toLong());
        if (owners != null && owners.remove(owner) && owners.isEmpty()) {
            tickets.remove(pos.toLong());
        }
    }

    public List<ChunkPos> getForcedChunks() {
        return tickets.keySet().stream().map(ChunkPos::new)
                .sorted(Comparator.<ChunkPos>comparingInt(pos -> pos.x).thenComparingInt(pos -> pos.z)).toList();
    }

    boolean isTicking(long chunk) {
        return tickets.containsKey(chunk) || !chunkMap.getPlayers(new ChunkPos(chunk), false).isEmpty();
    }

    boolean isLoaded(long chunk) {
        return loadedForAccess.contains(chunk) || isTicking(chunk);
    }

    void loadForAccess(long chunk) {
        if (!isLoaded(chunk)) {
            loadedForAccess.add(chunk);
        }
    }

    void unloadAccessed() {
        loadedForAccess.clear();
    }
}
