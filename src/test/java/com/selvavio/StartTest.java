/*
 * Checks the mod's start and stop on the shared in-process server, using console lines and
 * reflective reads through the server's class loader. The default file is written and its
 * chunk-loading values reach SelvaVioConfig. The compatibility report shows every contract and
 * hook. A stop drops the runtime, and a start reloads it from the file.
 */
package com.selvavio;

import static com.selvavio.StandInServer.call;
import static com.selvavio.StandInServer.configFile;
import static com.selvavio.StandInServer.configure;
import static com.selvavio.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 14: the mod's start, its compatibility check, and the server's stop and restart. */
class StartTest {
    @Test
    void startWritesTheDefaultConfigAndItsChunkLoadingValuesReachTheConfig() throws Exception {
        // Deleting the file makes the reload write the defaults, which is where the grace of 0 and
        // the eight reloads per tick come from.
        StandInServer.resetConfig();
        assertTrue(Files.readString(configFile()).contains("\"gracePeriodSeconds\": 0"));
        assertTrue(run("selvavio config show").contains("graceSeconds=0 ownerless=false reloadsPerTick=8"));

        configure("chunkLoading", "reloadsPerTick", 3);
        assertTrue(run("selvavio config show").contains("reloadsPerTick=3"));
        // call reads the static value from the server's own class loader, which is the copy the
        // mod actually uses.
        assertEquals(3, call("com.selvavio.config.SelvaVioConfig", "reloadsPerTick"));
    }

    @Test
    void everyContractMatchesAndEveryHookIsApplied() {
        String report = run("selvavio compatibility");
        assertTrue(report.contains("SelvaVio chunkLoading compatibility=MIXIN_CALL_CHAIN_COMPATIBLE"));
        assertTrue(report.contains("SelvaVio sync compatibility=MIXIN_CALL_CHAIN_COMPATIBLE"));
        // Each count is the number of split pieces minus one: eight contracts print =MATCH and
        // seven hooks print applied=true.
        assertEquals(8, report.split("=MATCH").length - 1);
        assertEquals(7, report.split("applied=true").length - 1);
    }

    @Test
    void stopDropsTheRuntimeAndConfigAndAStartBringsThemBack() throws Exception {
        StandInServer.resetConfig();
        configure("chunkLoading", "gracePeriodSeconds", 30);
        assertNotNull(call("com.selvavio.SelvaVio", "manager"));

        assertTrue(run("stop").contains("Server stopped"));
        assertNull(call("com.selvavio.SelvaVio", "manager"));
        assertNull(call("com.selvavio.sync.MekSyncOptimizer", "scheduler"));
        // The file still holds 30, yet the stop resets the static value to its default of 0.
        assertEquals(0, call("com.selvavio.config.SelvaVioConfig", "gracePeriodSeconds"));

        assertTrue(run("start").contains("Server started"));
        assertEquals(30, call("com.selvavio.config.SelvaVioConfig", "gracePeriodSeconds"));
        // After the start, the sync feature is active again instead of passing updates through.
        assertFalse(run("selvavio status").contains("PASS_THROUGH"));
    }
}
