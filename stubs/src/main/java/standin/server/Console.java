// Stand-in (stubs/): the stand-in server's console. It constructs the mod as NeoForge does, runs the
// server, and reads one line at a time: a command (as the console, op level 4, or "as NAME" a
// player) or one of a few plain verbs that stand for what players and the world do.
package standin.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import mekanism.common.content.network.ChemicalNetwork;
import mekanism.common.content.network.FluidNetwork;
import mekanism.common.lib.math.Range3D;
import mekanism.common.lib.transmitter.DynamicBufferedNetwork;
import mekanism.common.lib.transmitter.TransmitterNetworkRegistry;
import mekanism.common.network.PacketUtils;
import mekanism.common.tile.TileEntityChunkLoader;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.base.TileEntityUpdateable;
import mekanism.common.tile.component.TileComponentChunkLoader;
import mekanism.common.tile.machine.TileEntityDimensionalStabilizer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Each apply call clears the output list, runs the line, and joins what the line and any command
 * feedback printed, turning a RuntimeException into one ERROR line. Stopping drops the server, the
 * Mekanism network registry and the cached networks, while the save compound carries over to the
 * next start.
 */
public final class Console implements Function<String, String> {
    private static final String HELP = """
            Commands run as the console (op level 4); a leading / is optional. Verbs:
              as NAME <command>                  run a command as an online player
              suggest [as NAME] <partial>        completion suggestions for a partly typed command
              join NAME [fake]                   a player (or a fake player) joins at 0 64 0 in the overworld
              leave NAME                         the player leaves
              move NAME X Z                      the player walks to X Z
              dim NAME DIMENSION                 the player changes dimension (overworld, the_nether)
              op NAME LEVEL                      sets the player's op level (0 by default)
              place loader|stabilizer X Y Z [OWNER|none] [DIMENSION]
                                                 places a Mekanism chunk loader or Dimensional Stabilizer
              break X Y Z [DIMENSION]            breaks the block entity there
              update X Y Z [N] [DIMENSION]       the tile sends its update, then the server ticks; N times
              netupdate fluid|chemical X Z [N] [DIMENSION]
                                                 the network around X Z sends its update, then a tick; N times
              tick [N]                           the server ticks N times (1 by default)
              stop | start | restart             stops or starts the server; the world save is kept
              forced                             the force-loaded chunks of each dimension
              received                           what each connected player has received, by channel
              quit                               stops the server and leaves""";
    private static final Map<String, BlockEntityType<? extends TileEntityMekanism>> MACHINES = Map.of(
            "loader", TileEntityChunkLoader.TYPE, "stabilizer", TileEntityDimensionalStabilizer.TYPE);

    /** The world save, kept across stop and start. */
    private final CompoundTag save = new CompoundTag();
    private final Map<String, DynamicBufferedNetwork<?, ?, ?, ?>> networks = new HashMap<>();
    private final List<String> output = new ArrayList<>();
    private MinecraftServer server;

    public Console(Path gameDir, List<String> mods, List<String> subscribers) throws ReflectiveOperationException {
        // Classes the game and Mekanism have loaded by the time a real server runs.
        List.of(PacketEncoder.class, PacketUtils.class, TransmitterNetworkRegistry.class, TileComponentChunkLoader.class);
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        for (String name : mods) {
            Class<?> mod = Class.forName(name);
            // Class.forName here uses Console's own defining loader, the transforming one, so mod
            // classes get their mixins. Each @Mod class needs a public constructor taking the mod
            // bus and a container named by its @Mod value.
            mod.getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(modBus, new ModContainer(mod.getAnnotation(Mod.class).value(), modBus));
        }
        for (String name : subscribers) {
            NeoForge.EVENT_BUS.register(Class.forName(name));
        }
        run("start");
    }

    /** Runs one line and returns what it printed. */
    @Override
    public String apply(String line) {
        output.clear();
        try {
            run(line);
        } catch (RuntimeException failure) {
            output.add("ERROR " + failure.getMessage());
        }
        return String.join("\n", output);
    }

    private void run(String line) {
        // A blank line splits to one empty word, which the first case ignores.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "help" -> output.add(HELP);
            case "start" -> {
                check(server == null, "the server is already running");
                server = new MinecraftServer(save);
                server.start();
                output.add("Server started");
            }
            case "stop" -> {
                running().stopServer();
                // The registry and the cache are cleared together, so after a restart netupdate
                // builds fresh networks on demand.
                TransmitterNetworkRegistry.reset();
                networks.clear();
                server = null;
                output.add("Server stopped");
            }
            case "restart" -> {
                run("stop");
                run("start");
            }
            case "as" -> {
                check(words.length > 2, "usage: as NAME <command>");
                running().getCommands().performPrefixedCommand(source(player(words[1])), rest(line, 2).trim());
            }
            case "suggest" -> {
                boolean asPlayer = words.length > 2 && words[1].equals("as");
                CommandSourceStack source = asPlayer ? source(player(words[2])) : console();
                // For example, "suggest as Ann /tp " skips three words and passes "/tp " with its
                // trailing space.
                String partial = rest(line, asPlayer ? 3 : 1);
                output.add(String.join(" ", running().getCommands().suggestions(source, partial)));
            }
            case "join" -> join(words);
            case "leave" -> {
                running().getPlayerList().remove(player(word(words, 1)));
                output.add(words[1] + " left");
            }
            case "move" -> {
                ServerPlayer player = player(word(words, 1));
                running().getPlayerList().teleport(player, player.level(),
                        new BlockPos(number(words, 2), 64, number(words, 3)));
                output.add(words[1] + " is at " + words[2] + " 64 " + words[3]);
            }
            case "dim" -> {
                ServerPlayer player = player(word(words, 1));
                running().getPlayerList().teleport(player, level(words, 2), player.blockPosition());
                output.add(words[1] + " is in " + player.level().dimension().location());
            }
            case "op" -> {
                running().getPlayerList().op(word(words, 1), number(words, 2));
                output.add(words[1] + " has op level " + words[2]);
            }
            case "place" -> place(words);
            case "break" -> {
                level(words, 4).removeBlockEntity(position(words, 1));
                output.add("Broke the block at " + words[1] + " " + words[2] + " " + words[3]);
            }
            case "update" -> {
                BlockPos pos = position(words, 1);
                check(level(words, 5).getBlockEntity(pos) instanceof TileEntityUpdateable, "no Mekanism tile at " + pos);
                TileEntityUpdateable tile = (TileEntityUpdateable) level(words, 5).getBlockEntity(pos);
                repeat(words, 4, tile::sendUpdatePacket);
            }
            case "netupdate" -> {
                DynamicBufferedNetwork<?, ?, ?, ?> network = network(word(words, 1), number(words, 2),
                        number(words, 3), level(words, 5));
                repeat(words, 4, network::onUpdate);
            }
            case "tick" -> repeat(words, 1, () -> { });
            case "forced" -> {
                for (ServerLevel level : running().getAllLevels()) {
                    output.add(level.dimension().location() + " forced chunks: "
                            + level.getChunkSource().getForcedChunks());
                }
            }
            case "received" -> {
                for (ServerPlayer player : running().getPlayerList().getPlayers()) {
                    Connection connection = player.connection.getConnection();
                    output.add(player.getGameProfile().getName() + " received " + connection.receivedPackets()
                            + ", " + connection.receivedBytes() + " bytes");
                }
            }
            default -> running().getCommands().performPrefixedCommand(console(), line.trim());
        }
    }

    private void join(String[] words) {
        String name = word(words, 1);
        check(running().getPlayerList().getPlayerByName(name) == null, name + " is already online");
        boolean fake = words.length > 2 && words[2].equals("fake");
        GameProfile profile = new GameProfile(offlineId(name), name);
        BlockPos spawn = new BlockPos(0, 64, 0);
        ServerPlayer player = fake ? new FakePlayer(server.overworld(), profile, spawn)
                : new ServerPlayer(server.overworld(), profile, spawn);
        if (!fake) {
            player.connection = new ServerGamePacketListenerImpl(new Connection(), 20);
        }
        server.getPlayerList().placeNewPlayer(player);
        output.add(name + (fake ? " (fake)" : "") + " joined at 0 64 0 in minecraft:overworld");
    }

    private void place(String[] words) {
        BlockEntityType<? extends TileEntityMekanism> type = MACHINES.get(word(words, 1));
        check(type != null, "place loader or stabilizer");
        BlockPos pos = position(words, 2);
        TileEntityMekanism machine = type.create(pos);
        String owner = words.length > 5 ? words[5] : "none";
        machine.setOwnerUUID(owner.equals("none") ? null : offlineId(owner));
        level(words, 6).setBlockEntity(machine);
        output.add("Placed " + words[1] + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                + " in chunk " + new ChunkPos(pos) + ", owner " + owner);
    }

    /** The network of that kind around x z: its range spans 8 blocks each way. */
    private DynamicBufferedNetwork<?, ?, ?, ?> network(String kind, int x, int z, ServerLevel level) {
        check(kind.equals("fluid") || kind.equals("chemical"), "netupdate fluid or chemical");
        // The key covers kind, dimension and centre, so repeat calls with the same X Z reuse one
        // network and one id. For example, fluid at 4 4 spans x and z from -4 to 12 and y from 0
        // to 128.
        String key = kind + " " + level.dimension().location() + " " + x + " " + z;
        return networks.computeIfAbsent(key, ignored -> {
            UUID id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
            Range3D range = new Range3D(x - 8, 0, z - 8, x + 8, 128, z + 8, level.dimension());
            DynamicBufferedNetwork<?, ?, ?, ?> network = kind.equals("fluid")
                    ? new FluidNetwork(id, level, range) : new ChemicalNetwork(id, level, range);
            TransmitterNetworkRegistry.registerNetwork(network);
            return network;
        });
    }

    /** Does the action, then ticks the server; N times, N from words[index] (1 by default). */
    private void repeat(String[] words, int index, Runnable action) {
        // An explicit 0 or a negative count runs neither the action nor a tick but still prints
        // the tick count.
        int times = words.length > index ? number(words, index) : 1;
        for (int i = 0; i < times; i++) {
            action.run();
            running().tickServer();
        }
        output.add("Tick " + server.getTickCount());
    }

    private MinecraftServer running() {
        check(server != null, "the server is stopped; use start");
        return server;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = running().getPlayerList().getPlayerByName(name);
        check(player != null, name + " is not online");
        return player;
    }

    private CommandSourceStack console() {
        return new CommandSourceStack(this::print, running(), 4);
    }

    private CommandSourceStack source(ServerPlayer player) {
        // It uses server directly, because player() has already called running() to check it.
        return new CommandSourceStack(this::print, server,
                server.getPlayerList().getOpLevel(player.getGameProfile().getName()));
    }

    private void print(Component message) {
        output.add(message.getString());
    }

    /** The dimension named at words[index], the overworld when it is absent. */
    private ServerLevel level(String[] words, int index) {
        // ResourceLocation.parse puts a bare name under minecraft, so "the_nether" names
        // minecraft:the_nether.
        ResourceLocation name = words.length > index ? ResourceLocation.parse(words[index])
                : Level.OVERWORLD.location();
        ServerLevel level = running().getLevel(ResourceKey.create(Registries.DIMENSION, name));
        check(level != null, "unknown dimension " + name);
        return level;
    }

    private static BlockPos position(String[] words, int index) {
        return new BlockPos(number(words, index), number(words, index + 1), number(words, index + 2));
    }

    private static int number(String[] words, int index) {
        try {
            return Integer.parseInt(word(words, index));
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException("not a whole number: " + words[index]);
        }
    }

    private static String word(String[] words, int index) {
        check(words.length > index, "missing argument " + index + " of " + words[0] + "; see help");
        return words[index];
    }

    /** The line after its first words, trailing spaces kept. */
    private static String rest(String line, int skippedWords) {
        // For example, rest(" as Ann say hi  ", 2) splits into at most three parts, giving "say hi
        // ".
        String[] parts = line.stripLeading().split("\\s+", skippedWords + 1);
        return parts.length > skippedWords ? parts[skippedWords] : "";
    }

    /** The UUID an offline-mode server gives a player name. */
    private static UUID offlineId(String name) {
        // A joining player and a place owner of the same name get the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
