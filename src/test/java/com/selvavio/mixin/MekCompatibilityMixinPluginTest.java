/*
 * Loads the mixin plugin in a child class loader that defines the mod's own classes afresh and
 * hides Mekanism's PacketUtils class file. It then checks that the sync mixin package is refused
 * while the chunk-loading one still applies. It also checks that CompatibilityStatus records the
 * failed read and that an unknown mixin package is rejected.
 */
package com.selvavio.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The plugin in a class loader that cannot read Mekanism's PacketUtils: only the sync feature is off. */
class MekCompatibilityMixinPluginTest {
    private static final String HIDDEN = "mekanism/common/network/PacketUtils.class";

    private final ClassLoader parent = getClass().getClassLoader();
    /**
     * Classes outside com.selvavio come from the parent, so Mixin and test types stay shared. Mod
     * classes are defined here, so they read this loader's resources and keep their own static
     * state.
     */
    private final ClassLoader loader = new ClassLoader(parent) {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("com.selvavio.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                // Checking findLoadedClass under the per-name lock defines each class only once,
                // since defineClass fails on a second definition of the same name.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream stream = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = stream.readAllBytes();
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException failure) {
                        throw new UncheckedIOException(failure);
                    }
                }
                return loaded;
            }
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Only the PacketUtils class file reads as missing; every other resource comes through
            // normally.
            return name.equals(HIDDEN) ? null : super.getResourceAsStream(name);
        }
    };

    private IMixinConfigPlugin plugin(String mixinPackage) throws ReflectiveOperationException {
        // The cast works because IMixinConfigPlugin itself comes from the parent loader.
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) loader.loadClass(MekCompatibilityMixinPlugin.class.getName())
                .getConstructor().newInstance();
        plugin.onLoad(mixinPackage);
        return plugin;
    }

    @Test
    void aClassItCannotReadLeavesJustThatFeaturePassThrough() throws Exception {
        assertTrue(plugin("com.selvavio.mixin").shouldApplyMixin("any", "any"));
        assertFalse(plugin("com.selvavio.sync.mixin").shouldApplyMixin("any", "any"));

        Class<?> status = loader.loadClass("com.selvavio.sync.compat.CompatibilityStatus");
        assertEquals("MIXIN_CALL_CHAIN_INCOMPATIBLE_PASS_THROUGH", status.getMethod("summary").invoke(null));
        assertEquals(false, status.getMethod("supported").invoke(null));
        Class<?> feature = loader.loadClass("com.selvavio.sync.compat.CompatibilityStatus$Feature");
        // Reads the contracts of the second Feature constant: two of them match, and one is marked
        // unavailable with an IOException.
        Map<?, ?> contracts = (Map<?, ?>) status.getMethod("contracts", feature)
                .invoke(null, feature.getEnumConstants()[1]);
        assertEquals(2, contracts.values().stream().filter("MATCH"::equals).count());
        assertEquals(1, contracts.values().stream().filter("UNAVAILABLE:IOException"::equals).count());

        // An unrecognised mixin package fails in onLoad itself, before any shouldApplyMixin call.
        assertThrows(IllegalArgumentException.class, () -> plugin("com.example.mixin"));
    }
}
