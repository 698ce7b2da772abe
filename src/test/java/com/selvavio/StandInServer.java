package com.selvavio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import standin.launch.Launcher;

/**
 * The stand-in server with the mod, started in-process the way its launcher starts it (mixins
 * applied), once per test JVM; tests drive it through its console lines.
 */
public final class StandInServer {
    private static Path folder;
    private static Function<String, String> console;

    private StandInServer() {
    }

    /** Runs the lines in order and returns what they printed. */
    public static synchronized String run(String... lines) {
        if (console == null) {
            try {
                folder = Files.createTempDirectory("selvavio-server");
                console = Launcher.boot(folder);
            } catch (Exception failure) {
                throw new IllegalStateException("The stand-in server did not start", failure);
            }
        }
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(console.apply(line)).append('\n');
        }
        return output.toString();
    }

    public static Path configFile() {
        run();
        return folder.resolve("config/selvavio.json");
    }

    /** Writes the default config file again and reloads it. */
    public static void resetConfig() throws IOException {
        Files.deleteIfExists(configFile());
        run("selvavio reload", "selvavio mode observe", "selvavio resetstats");
    }

    /** Sets one value of a section of the config file and reloads it. */
    public static String configure(String section, String key, Object value) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
            root.getAsJsonObject(section).add(key, new Gson().toJsonTree(value));
            Files.writeString(configFile(), root.toString());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return run("selvavio reload");
    }

    /** Calls a static no-argument method of a class as the server's class loader holds it. */
    public static Object call(String className, String method) throws ReflectiveOperationException {
        run();
        return Class.forName(className, true, console.getClass().getClassLoader()).getMethod(method).invoke(null);
    }

    /** Puts a block entity of the given class, built from its BlockPos constructor, into the overworld. */
    public static void place(String className, int x, int y, int z) throws ReflectiveOperationException {
        ClassLoader loader = console.getClass().getClassLoader();
        Field field = console.getClass().getDeclaredField("server");
        field.setAccessible(true);
        Object server = field.get(console);
        Object level = server.getClass().getMethod("overworld").invoke(server);
        Class<?> position = Class.forName("net.minecraft.core.BlockPos", true, loader);
        Object tile = Class.forName(className, true, loader).getConstructor(position)
                .newInstance(position.getConstructor(int.class, int.class, int.class).newInstance(x, y, z));
        level.getClass().getMethod("setBlockEntity", Class.forName(
                "net.minecraft.world.level.block.entity.BlockEntity", true, loader)).invoke(level, tile);
    }
}
