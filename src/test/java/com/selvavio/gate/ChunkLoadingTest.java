/*
 * Drives chunk loading through console lines on the shared server. Loaders force their chunk only
 * while the owner is online, a grace period delays the release, a login reloads the owner's
 * loaders at a capped rate, and the index survives a restart. Forced chunks are matched as text in
 * chunk coordinates, which are block coordinates shifted right by four.
 */
package com.selvavio.gate;

import static com.selvavio.StandInServer.configure;
import static com.selvavio.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavio.StandInServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3 to 6, in the stand-in world: each test has its own owner and its own far-off chunks. */
class ChunkLoadingTest {
    @BeforeEach
    void defaults() throws Exception {
        // The server and its config are shared across tests, so each test starts from the default
        // file and mode.
        StandInServer.resetConfig();
    }

    /** The owner joins, walks to x z, places the machine, lets it run, and walks back to spawn. */
    private static void placeWhileThere(String owner, String machine, int x, int z) {
        run("join " + owner, "move " + owner + " " + x + " " + z,
                "place " + machine + " " + x + " 64 " + z + " " + owner, "tick", "move " + owner + " 0 0", "tick");
    }

    private static boolean forced(String chunk) {
        return run("forced").contains(chunk);
    }

    @Test
    void loadersForceChunksOnlyWhileTheOwnerIsOnline() {
        placeWhileThere("ann", "loader", 1000, 1000);
        // Block 1000 lies in chunk 62, since 1000 >> 4 = 62.
        assertTrue(forced("[62, 62]"));
        run("leave ann", "tick");
        assertFalse(forced("[62, 62]"));

        // The owner "none" places an ownerless loader in chunk 68 (1100 >> 4). That chunk is not
        // forced until ownerless loaders are enabled.
        run("join ann", "move ann 1100 1000", "place loader 1100 64 1000 none", "tick", "move ann 0 0", "tick");
        assertFalse(forced("[68, 62]"));
        configure("chunkLoading", "loadForOwnerlessLoaders", true);
        run("move ann 1100 1000", "tick", "move ann 0 0", "tick");
        assertTrue(forced("[68, 62]"));

        configure("chunkLoading", "enabled", false);
        run("move ann 1000 1000", "tick", "move ann 0 0", "leave ann", "tick 2");
        // With the feature disabled, ann leaving no longer releases chunk 62.
        assertTrue(forced("[62, 62]"));
    }

    @Test
    void graceKeepsLoadingUntilItRunsOut() {
        configure("chunkLoading", "gracePeriodSeconds", 30);
        placeWhileThere("bea", "loader", 2000, 1000);
        placeWhileThere("bea", "loader", 2100, 1000);
        // Thirty seconds are 600 ticks at 20 ticks a second, so after 599 ticks the chunk is still
        // held.
        run("leave bea", "tick 599");
        assertTrue(forced("[125, 62]"));
        // The relog restarts the grace, so the chunk holds through 600 more ticks and is released
        // on the next one.
        run("join bea", "leave bea", "tick 600");
        assertTrue(forced("[125, 62]"));
        run("tick");
        assertFalse(forced("[125, 62]"));

        configure("chunkLoading", "reloadsPerTick", 1);
        run("join bea", "tick", "leave bea", "join bea", "tick 2");
        assertTrue(forced("[125, 62]") && forced("[131, 62]"), "reloads queued before a relog in grace still run");
    }

    @Test
    void loginReloadsTheOwnersLoadersAFewPerTickAndPrunesBrokenOnes() {
        configure("chunkLoading", "reloadsPerTick", 1);
        placeWhileThere("cal", "loader", 3000, 1000);
        placeWhileThere("cal", "stabilizer", 3100, 1000);
        placeWhileThere("cal", "loader", 3200, 1000);
        run("leave cal", "tick", "break 3200 64 1000");
        assertFalse(forced("[187, 62]") || forced("[193, 62]"));

        run("join cal", "tick");
        // Counts how many of chunks 187 and 193 are forced. With one reload a tick, at most one of
        // them is forced after the first tick.
        assertTrue(run("forced").split("\\[(187|193), 62]").length - 1 <= 1, "one reload a tick");
        run("tick 2");
        assertTrue(forced("[187, 62], [193, 62]"));
        // The loader broken at x 3200 (chunk 200) was pruned and is never forced.
        assertFalse(forced("[200, 62]"));
    }

    @Test
    void theLoaderIndexSurvivesARestart() {
        placeWhileThere("dan", "loader", 4000, 1000);
        run("restart");
        // After the restart the loader is not forced while dan is offline, and his login reloads
        // it from the saved index.
        assertFalse(forced("[250, 62]"));
        run("join dan", "tick");
        assertTrue(forced("[250, 62]"));
    }
}
