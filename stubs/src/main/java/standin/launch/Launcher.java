// Stand-in (stubs/): the host's launcher, doing what NeoForge does for this mod and no more: it
// starts Mixin with the stand-in service, adds the mixin configs named by [[mixins]] in the mod's
// neoforge.mods.toml, finds the @Mod and @EventBusSubscriber classes by reading class bytes (mixin
// classes are never loaded directly), and hands them to the stand-in server, loaded through the
// transforming class loader. main() then reads console lines from standard input.
package standin.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static Function<String, String> console;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Function<String, String> server = boot(Path.of(""));
        System.out.println("SelvaVio stand-in server is running; type help for the verbs, quit to stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String output = server.apply(line);
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
        server.apply("stop");
    }

    /**
     * Starts the host once per JVM, with gameDir as the server's working folder, and returns its
     * console: each call runs one line and returns what it printed.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> boot(Path gameDir) throws Exception {
        if (console != null) {
            throw new IllegalStateException("The stand-in host is already running in this JVM");
        }
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        ClassLoader parent = Launcher.class.getClassLoader();
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        for (URL toml : Collections.list(parent.getResources(MODS_TOML))) {
            String text;
            try (InputStream stream = toml.openStream()) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (Matcher config = MIXIN_CONFIG.matcher(text); config.find(); ) {
                Mixins.addConfiguration(config.group(1));
            }
            scanClasses(toml, mods, subscribers);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Class<?> server = Class.forName("standin.server.Console", true, StandInMixinService.loader());
        console = (Function<String, String>) server.getConstructor(Path.class, List.class, List.class)
                .newInstance(gameDir, mods, subscribers);
        return console;
    }

    /** Reads every class of the mod file that holds this toml and sorts out the annotated ones. */
    private static void scanClasses(URL toml, List<String> mods, List<String> subscribers) throws Exception {
        String location = toml.toString();
        String root = location.substring(0, location.length() - MODS_TOML.length());
        FileSystem jar = root.startsWith("jar:") ? FileSystems.newFileSystem(URI.create(root), Map.of()) : null;
        Path base = jar != null ? jar.getPath("/") : Path.of(URI.create(root));
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of()
                        : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD)) {
                        mods.add(node.name.replace('/', '.'));
                    } else if (annotation.desc.equals(SUBSCRIBER)) {
                        subscribers.add(node.name.replace('/', '.'));
                    }
                }
            }
        } catch (IOException failure) {
            throw new IOException("Could not read the mod at " + root, failure);
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
    }
}
