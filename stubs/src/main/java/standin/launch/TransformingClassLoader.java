// Stand-in (stubs/): the launcher's class loader. The JDK, Mixin, MixinExtras, ASM, Guava, Gson and
// the launcher come from the parent; every other class (the game, Mekanism, the mod and its mixin
// packages) is defined here from its bytes after passing through the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "com.llamalad7.mixinextras.",
        "org.objectweb.asm.", "com.google.common.", "com.google.gson.", "standin.launch."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("standin-transforming", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = transformer.transformClassBytes(name, name, originalBytes(name));
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class file as the parent sees it, or null when there is none. */
    byte[] originalBytes(String name) throws ClassNotFoundException {
        try (InputStream stream = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return stream == null ? null : stream.readAllBytes();
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
    }
}
