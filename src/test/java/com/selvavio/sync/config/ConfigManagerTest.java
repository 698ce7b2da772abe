/*
 * Checks how ConfigManager loads its file: a missing file is created from defaults, a runtime mode
 * override survives reloads, and an invalid file is refused without disturbing the config already
 * in force. Each load also pushes values into the global SelvaVioConfig, so the tests compare both
 * the returned RuntimeConfig and SelvaVioConfig.current().
 */
package com.selvavio.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavio.config.SelvaVioConfig;
import com.selvavio.sync.core.SyncMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    /**
     * JUnit supplies a new empty directory for each test, so every test starts with no config
     * file.
     */
    @TempDir
    Path folder;

    @Test
    void aMissingFileIsWrittenWithTheDefaultsWhoseChunkLoadingValuesAreApplied() throws Exception {
        // Puts non-default global values in place first, so the later equality with the defaults
        // proves that load overwrote them.
        SelvaVioConfig.apply(new SelvaVioConfig.Values(false, 5, true, 1, true));
        ConfigManager manager = new ConfigManager(folder.resolve("config"));
        assertNull(manager.lastSuccessfulLoad());
        // Before the first load the file does not exist yet, so validation fails with IOException
        // rather than a content error.
        assertThrows(java.io.IOException.class, manager::validateFile);

        assertEquals(RuntimeConfig.defaults(), manager.load());
        assertTrue(Files.exists(manager.path()));
        assertEquals(SelvaVioConfig.Values.defaults(), SelvaVioConfig.current());
        assertNotNull(manager.lastSuccessfulLoad());
    }

    @Test
    void theRuntimeModeOverrideOutlivesAReload() throws Exception {
        ConfigManager manager = new ConfigManager(folder);
        manager.load();
        // The override changes mode() but not configuredMode(), which still reflects the OBSERVE
        // written in the default file.
        manager.setRuntimeMode(SyncMode.ENFORCE);
        RuntimeConfig reloaded = manager.load();
        assertEquals(SyncMode.ENFORCE, reloaded.mode());
        assertEquals(SyncMode.OBSERVE, reloaded.configuredMode());
        manager.clearRuntimeModeOverride();
        assertEquals(SyncMode.OBSERVE, manager.current().mode());
    }

    @Test
    void aFileTheModCannotUseIsRefusedAndThePreviousConfigStays() throws Exception {
        ConfigManager manager = new ConfigManager(folder);
        manager.load();
        String good = Files.readString(manager.path());
        // Each variant breaks the default file one way: an unknown mode name, a zero pending
        // limit, an alpha percent above 100, a renamed key, and a grace value with its trailing
        // comma removed. Each replace depends on the written defaults containing that exact text;
        // otherwise the file stays valid and assertThrows fails.
        for (String bad : new String[] {
            good.replace("\"mode\": \"OBSERVE\"", "\"mode\": \"FAST\""),
            good.replace("\"maxPendingPerPlayer\": 16384", "\"maxPendingPerPlayer\": 0"),
            good.replace("\"encodedSizeEwmaAlphaPercent\": 20", "\"encodedSizeEwmaAlphaPercent\": 101"),
            good.replace("\"pressure\"", "\"pressures\""),
            good.replace("\"gracePeriodSeconds\": 0,", "\"gracePeriodSeconds\": 30")
        }) {
            Files.writeString(manager.path(), bad);
            // The bad text is the failure message, showing which variant slipped through; a
            // refused load must leave both the RuntimeConfig and the global values at the defaults
            // from the first load.
            assertThrows(RuntimeException.class, manager::validateFile, bad);
            assertThrows(RuntimeException.class, manager::load, bad);
            assertEquals(RuntimeConfig.defaults(), manager.current());
            assertEquals(SelvaVioConfig.Values.defaults(), SelvaVioConfig.current());
        }
    }
}
