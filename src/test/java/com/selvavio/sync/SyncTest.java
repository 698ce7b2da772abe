/*
 * Drives update sync on the shared server, with each test using its own player and a machine far
 * from the others. OBSERVE counts updates and still sends them, while ENFORCE coalesces each
 * source. Encoded sizes reach the channel stats and repeated failures open the circuit. Commands
 * follow the op levels, the A/B profile switches modes and restores one, and leaving a dimension,
 * chunk or the server clears a player's queue.
 */
package com.selvavio.sync;

import static com.selvavio.StandInServer.configure;
import static com.selvavio.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavio.StandInServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 13, in the stand-in world: each test has its own player watching its own machine. */
class SyncTest {
    @BeforeEach
    void defaults() throws Exception {
        // The config file, mode and statistics are shared by every test, so each test starts from
        // the defaults in OBSERVE.
        StandInServer.resetConfig();
    }

    /** The player joins and stands by an ownerless loader at x z. */
    private static void watch(String player, int x, int z) {
        run("join " + player, "move " + player + " " + x + " " + z, "place loader " + x + " 64 " + z + " none");
    }

    private static long number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), () -> regex + " not in " + text);
        // Returns group 1 of the first match. A missing match fails and shows the text that was
        // searched.
        return Long.parseLong(matcher.group(1));
    }

    private static long received(String player, String channel) {
        // Finds the player's count for one channel inside the braces of the received line.
        return number(run("received"), player + " received \\{[^}]*" + channel + "=(\\d+)");
    }

    @Test
    void observeCountsUpdatesAndPassesThemOn() {
        watch("eve", 5000, 5000);
        run("tick", "update 5000 64 5000 20");
        assertEquals(20, received("eve", "mekanism:update_tile"));
        String channel = run("selvavio channel tile");
        // In OBSERVE all 20 updates reach eve; they are counted as requested while none is
        // accepted.
        assertTrue(channel.contains("source requested=20 accepted=0"), channel);
        String top = run("selvavio top");
        // Block 5000 lies in chunk 312 (5000 >> 4), which top reports with the 20 updates.
        assertTrue(top.contains("20 mekanism:update_tile minecraft:overworld chunk[312,312]"), top);
    }

    @Test
    void enforceCoalescesEachSourceIntoFewerSends() {
        watch("fay", 6000, 5000);
        run("selvavio mode enforce", "update 6000 64 5000 40", "tick 20");
        long sent = received("fay", "mekanism:update_tile");
        // Forty updates from one tile over 20 ticks must send some, but fewer than 40.
        assertTrue(sent > 0 && sent < 40, "sent " + sent);
        String status = run("selvavio status");
        assertTrue(number(status, "sourceReplaced=(\\d+)/40") > 0, status);

        run("netupdate fluid 6000 5000 20", "tick 20");
        long fluid = received("fay", "mekanism:fluid_network");
        assertTrue(fluid > 0 && fluid < 20, "fluid " + fluid);
        assertTrue(run("selvavio compatibility").contains("TransmitterNetworkRegistryAccessor: applied=true, hit=true"));
    }

    @Test
    void encodedPacketsFeedTheChannelBytesAndTheSizeEstimate() {
        watch("gus", 7000, 5000);
        run("update 7000 64 5000 10", "tick");
        long bytes = number(run("received"), "gus received \\{mekanism:update_tile=10}, (\\d+) bytes");
        String channel = run("selvavio channel tile");
        // The test expects the estimate to equal the total for the ten packets divided by ten,
        // using integer division; for example, 430 bytes would give 43.
        assertTrue(channel.contains("encoded packets=10 bytes=" + bytes + " ewmaBytes=" + bytes / 10), channel);
    }

    @Test
    void repeatedFailuresOpenTheCircuitAndAModeCommandClosesIt() throws Exception {
        run("join hal", "move hal 8000 5000", "selvavio mode enforce");
        // FaultyTile throws from getType, so each update queued for it fails inside the scheduler.
        StandInServer.place("com.selvavio.sync.FaultyTile", 8000, 64, 5000);
        run("update 8000 64 5000 3", "break 8000 64 5000");
        String status = run("selvavio status");
        // The failures open the circuit and switch the runtime mode to OBSERVE as an in-memory
        // override, leaving the configured mode unchanged.
        assertTrue(status.contains("runtime=OBSERVE (memory override)") && status.contains("circuit=OPEN"), status);

        assertTrue(run("selvavio mode enforce").contains("Circuit breaker state was cleared"));
        status = run("selvavio status");
        assertTrue(status.contains("runtime=ENFORCE") && status.contains("circuit=CLOSED"), status);
    }

    @Test
    void commandsFollowTheConfiguredOpLevelsAndExplainFailures() {
        run("join ida", "op ida 0");
        // Below the required op level the command is not available, so the reply is the
        // unknown-command error.
        assertTrue(run("as ida selvavio status").startsWith("ERROR Unknown or incomplete command"));
        run("op ida 2");
        assertTrue(run("as ida selvavio status").startsWith("SelvaVio mode configured=OBSERVE"));
        configure("permissions", "readOpLevel", 3);
        assertTrue(run("as ida selvavio status").startsWith("ERROR Unknown or incomplete command"));
        // Raising readOpLevel to 3 hides status from ida at op 2, yet the mode change still
        // succeeds, so mode changes are checked against a separate level.
        assertTrue(run("as ida selvavio mode enforce").contains("changed to ENFORCE"));

        assertEquals("chemical fluid scale tile\n", run("suggest selvavio channel "));
        assertTrue(run("selvavio status verbose").contains("circuitReason="));
        assertTrue(run("selvavio config validate").startsWith("Configuration is valid: schema=2"));
        assertTrue(run("selvavio resetstats").contains("statistics reset"));
        // 301 exceeds the 300-second metrics window, while 4000 is refused earlier by the
        // argument's own 3600 cap.
        assertTrue(run("selvavio top 301").startsWith("ERROR seconds exceeds configured metrics window: 300"));
        assertTrue(run("selvavio top 4000").startsWith("ERROR Integer must not be more than 3600"));
        assertTrue(run("selvavio channel water").startsWith("ERROR Unknown channel"));
        assertTrue(run("selvavio player nobody").startsWith("ERROR Player is not online: nobody"));
    }

    @Test
    void abProfileRunsBothPhasesAndRestoresTheMode() {
        run("join jay", "join kim", "selvavio mode enforce");
        assertTrue(run("selvavio ab start 30").contains("phase=WARMUP_OBSERVE"));
        // Cancelling during the warm-up phase returns the runtime to the ENFORCE mode that was set
        // before the start.
        assertTrue(run("selvavio ab cancel").contains("A/B cancelled by administrator"));
        assertTrue(run("selvavio status").contains("runtime=ENFORCE"));

        run("selvavio ab start 30", "tick 41");
        assertTrue(run("selvavio ab status").contains("phase=BASELINE"));
        assertTrue(run("selvavio status").contains("runtime=OBSERVE"));
        run("tick 600");
        // 600 more ticks (30 seconds at 20 ticks a second) end the OBSERVE baseline, and the mode
        // switches to ENFORCE.
        assertTrue(run("selvavio status").contains("runtime=ENFORCE"));
        run("tick 640");
        String report = run("selvavio ab");
        assertTrue(report.contains("phase=COMPLETE") && report.contains("OBSERVE ticks=600"), report);
        // After completion, ENFORCE stays in force as an in-memory override.
        assertTrue(run("selvavio status").contains("runtime=ENFORCE (memory override)"));
    }

    @Test
    void logoutDimensionAndChunkChangesDropThePlayersQueue() {
        configure("budget", "perPlayerPayloadsPerTick", 0);
        // A per-player rate and burst of zero keep every queued update from being sent, so it
        // stays pending.
        configure("budget", "perPlayerBurstPayloads", 0);
        watch("lee", 9000, 5000);
        run("selvavio mode enforce", "update 9000 64 5000");
        assertTrue(run("selvavio player lee").contains("lee pending=1"));
        run("dim lee the_nether", "dim lee overworld");
        assertTrue(run("selvavio player lee").contains("lee pending=0"));

        run("update 9000 64 5000", "move lee 20000 5000");
        // Moving to x 20000 leaves the machine's chunk, and the queue is dropped.
        assertTrue(run("selvavio player lee").contains("lee pending=0"));

        run("move lee 9000 5000", "update 9000 64 5000", "leave lee", "join lee");
        // After logout and rejoin, no pending state is left for lee at all.
        assertTrue(run("selvavio player lee").startsWith("<no pending state> pending=0"));
    }
}
