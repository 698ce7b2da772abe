// Stand-in (stubs/): Minecraft's server: its levels, players, commands and tick loop. The world save
// is one compound that outlives a stop and a start: saved data, block entities and op levels.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final CompoundTag save;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Thread serverThread = Thread.currentThread();
    private final long[] tickTimesNanos = new long[100];
    private Commands commands;
    private int tickCount;

    public MinecraftServer(CompoundTag save) {
        this.save = save;
        this.playerList = new PlayerList(this, section(save, "ops"));
    }

    /** Loads the levels and their block entities, builds the commands and posts ServerStartedEvent. */
    public void start() {
        DimensionDataStorage overworldData = new DimensionDataStorage(section(save, "data"));
        // Only these two dimensions load here; the game also loads the End.
        for (ResourceKey<Level> dimension : new ResourceKey[] {Level.OVERWORLD, Level.NETHER}) {
            // Nether saved data starts from an empty compound and is never written into the save,
            // so it is lost on restart; Minecraft keeps each dimension's saved data on disk.
            ServerLevel level = new ServerLevel(this, dimension,
                    dimension == Level.OVERWORLD ? overworldData : new DimensionDataStorage(new CompoundTag()));
            levels.put(dimension, level);
            if (save.get("blocks/" + dimension.location()) instanceof ListTag blocks) {
                for (Tag tag : blocks) {
                    CompoundTag block = (CompoundTag) tag;
                    BlockEntity blockEntity = BuiltInRegistries.BLOCK_ENTITY_TYPE
                            .get(ResourceLocation.parse(block.getString("id")))
                            .create(new BlockPos(block.getInt("x"), block.getInt("y"), block.getInt("z")));
                    blockEntity.loadWithComponents(block, HolderLookup.Provider.EMPTY);
                    level.setBlockEntity(blockEntity);
                }
            }
        }
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        long started = System.nanoTime();
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // Only the Post tick event is posted; NeoForge also posts ServerTickEvent.Pre before the
        // levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - started;
    }

    /** Posts ServerStoppingEvent, disconnects every player and writes the world save. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            ListTag blocks = new ListTag();
            for (BlockEntity blockEntity : level.getBlockEntities()) {
                CompoundTag block = blockEntity.saveWithoutMetadata(HolderLookup.Provider.EMPTY);
                block.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
                block.putInt("x", blockEntity.getBlockPos().getX());
                block.putInt("y", blockEntity.getBlockPos().getY());
                block.putInt("z", blockEntity.getBlockPos().getZ());
                blocks.add(block);
            }
            save.put("blocks/" + level.dimension().location(), blocks);
        }
    }

    private static CompoundTag section(CompoundTag save, String name) {
        if (save.get(name) instanceof CompoundTag section) {
            return section;
        }
        CompoundTag section = new CompoundTag();
        save.put(name, section);
        return section;
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public long[] getTickTimesNanos() { return tickTimesNanos; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Collection<ServerLevel> getAllLevels() { return levels.values(); }
}
