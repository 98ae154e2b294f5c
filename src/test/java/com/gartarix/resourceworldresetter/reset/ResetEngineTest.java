/*
 * Runs resource world resets end to end with console lines on the host harness, then checks files
 * on disk, loaded worlds, player positions and printed output. The tests cover a full reset, a
 * region-only reset, a delete that is retried once and then given up, the preflight player gate in
 * its abort, delay and force modes, cancellation by a PreResetEvent listener, and a reset left in
 * its DELETE phase by a server stop. Two tests model a restart over the same folder by calling
 * start, server.stop, then start again. The last test calls the ResetPhase parsing, ordering and
 * resume rules directly.
 */
package com.gartarix.resourceworldresetter.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarix.resourceworldresetter.HostHarness;
import com.gartarix.resourceworldresetter.reset.event.PreResetEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class ResetEngineTest extends HostHarness {
    /**
     * Smallest config, naming only the resource world; tests append further YAML sections to it,
     * which is why it ends with a newline.
     */
    private static final String WORLD = "world:\n  name: resources\n";
    /**
     * Only the start of the completion message, so it matches whatever follows "in".
     */
    private static final String DONE = "The resource world has been reset in";

    /**
     * Reads a file below the harness folder, which holds the world folders as well as plugins/, as
     * text.
     */
    private String read(String path) throws IOException {
        return Files.readString(new File(folder, path).toPath());
    }

    private String worldOf(String player) {
        return Bukkit.getPlayerExact(player).getWorld().getName();
    }

    @Test
    void fullResetMovesPlayersAndRecreatesTheWorld() throws Exception {
        start(WORLD);
        line("join Steve", "tp Steve resources 5 64 5", "setblock resources 100 64 100 GLASS");
        World old = Bukkit.getWorld("resources");
        old.save(); // as the server's autosave would
        String level = read("resources/level.dat");
        // Region r.0.0 holds blocks 0 to 511 on x and z, so block 100,64,100 is stored in it; the
        // harness writes placed blocks into the region file as text lines.
        assertTrue(read("resources/region/r.0.0.mca").contains("block 100 64 100 GLASS"));

        // Drops earlier output so that the waits below only see messages of this reset.
        server.clearOutput();
        line("rwr reset");
        tickUntil(DONE, 20);
        // The scheduling message comes after the completion message, so it gets its own short wait
        // of 5 ticks.
        tickUntil("Next reset scheduled at", 5);

        // Steve was in the reset world and is moved to the main world.
        assertEquals("world", worldOf("Steve"));
        // A new World object stands under the same name, not the old one kept.
        assertNotSame(old, Bukkit.getWorld("resources"));
        // level.dat was rewritten, so the copy read before the reset no longer matches.
        assertNotEquals(level, read("resources/level.dat"));
        assertFalse(read("resources/region/r.0.0.mca").contains("GLASS"));
        assertEquals(Material.AIR, Bukkit.getWorld("resources").getBlockAt(100, 64, 100).getType());
        String history = read("plugins/ResourceWorldResetter/reset-history.yml");
        // The second argument makes JUnit print the whole history file if the check fails.
        assertTrue(history.contains("success: true") && history.contains("flow: full"), history);
    }

    @Test
    void regionResetRegeneratesOnlyTheListedRegion() throws Exception {
        // Spaces around the comma are allowed in a listed region.
        start(WORLD + "regions:\n  enabled: true\n  list: [' 0, 0']\n");
        // Block 10,64,10 lies in region 0,0 (x 0 to 511) and block 600,64,10 in region 1,0 (x 512
        // to 1023), so only the first should be wiped.
        line("join Steve", "tp Steve resources 5 64 5",
                "setblock resources 10 64 10 GLASS", "setblock resources 600 64 10 GLASS");
        Bukkit.getWorld("resources").save(); // as the server's autosave would

        line("rwr reset");
        // The region flow is given up to 400 ticks, against 20 for a full reset.
        tickUntil("The configured regions of the resource world have been reset", 400);

        // Steve stands at 5,64,5, inside the listed region 0,0, so he is moved and told why.
        assertTrue(printed("[Steve] [RWR] You were moved out of a region that is being reset."));
        assertEquals("world", worldOf("Steve"));
        assertFalse(read("resources/region/r.0.0.mca").contains("GLASS"));
        // Region 1,0 was not listed, so its file still holds the glass.
        assertTrue(read("resources/region/r.1.0.mca").contains("block 600 64 10 GLASS"));
        assertEquals(Material.AIR, Bukkit.getWorld("resources").getBlockAt(10, 64, 10).getType());
        // The next reset is scheduled again, as after a full reset.
        server.clearOutput();
        tickUntil("Rescheduled reset tasks after configuration change", 5);
    }

    @Test
    void failingDeleteIsRetriedAfterTheDelayThenGivenUp() throws Exception {
        // One retry after one second; at 20 ticks a second, that second is the 20-tick gap checked
        // below.
        start(WORLD + "reset:\n  retry:\n    max-attempts: 1\n    delays-seconds: [1]\n");
        // Target of the symbolic link; it must still exist after the failed delete.
        File elsewhere = new File(folder, "elsewhere");
        elsewhere.mkdirs();
        // FileUtil refuses to delete a world folder holding a symbolic link.
        Files.createSymbolicLink(new File(folder, "resources/link").toPath(), elsewhere.toPath());
        // Alex is made an operator before the reset; the final failure line below is printed to
        // him.
        line("join Alex", "op Alex", "rwr reset");

        tickUntil("retry 1/1 in 1 seconds", 5);
        long failedAt = server.getCurrentTick();
        tickUntil("Executing reset retry attempt 1 from phase DELETE", 40);
        // At least 20 ticks pass between the failure notice and the retry, matching
        // delays-seconds: [1].
        assertTrue(server.getCurrentTick() - failedAt >= 20);
        // With max-attempts 1, the failing retry ends the reset.
        tickUntil("[Alex] [RWR] The reset failed after 1 retries: world folder deletion failed", 5);

        // The link target and its folder are left in place.
        assertTrue(elsewhere.isDirectory());
        String history = read("plugins/ResourceWorldResetter/reset-history.yml");
        assertTrue(history.contains("success: false") && history.contains("failedPhase: DELETE"), history);
    }

    @Test
    void failingPreflightGateStopsTheResetUnlessForced() throws Exception {
        // The config stops at "on-fail: " so each stage only appends the mode; max: 0 makes one
        // joined player enough to fail the gate.
        String gate = WORLD + "preflight:\n  players:\n    max: 0\n    on-fail: ";
        start(gate + "abort\n");
        String level = read("resources/level.dat");
        line("join Steve", "rwr reset");
        // The message gives the player count against the limit (1 > 0) and the mode.
        assertTrue(printed("Preflight gate blocked reset: Players gate failed: 1 > 0 (onFail=abort)"));

        // config.yml is rewritten in the plugin data folder, and "rwr reload" makes the next reset
        // read the new mode.
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), gate + "delay\n");
        line("rwr reload", "rwr reset");
        assertTrue(printed("Preflight gate blocked reset: Players gate failed: 1 > 0 (onFail=delay)"));
        // Under delay nothing completes within 5 ticks and level.dat stays as it was.
        server.tick(5);
        assertFalse(printed(DONE));
        assertEquals(level, read("resources/level.dat"));

        Files.writeString(new File(dataFolder(), "config.yml").toPath(), gate + "force\n");
        line("rwr reload", "rwr reset");
        tickUntil(DONE, 20);
        // Under force the gate failure is logged and the reset still runs to the end.
        assertTrue(printed("Preflight gate failed but onFail=force; proceeding with reset"));
    }

    @Test
    void cancelledPreResetEventStopsTheReset() throws Exception {
        start(WORLD);
        List<String> seen = new ArrayList<>();
        // Registered under the plugin as owner; the listener records the world name of each
        // PreResetEvent and cancels it.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPreReset(PreResetEvent event) {
                seen.add(event.getWorldName());
                event.setCancelled(true);
            }
        }, Bukkit.getPluginManager().getPlugin("ResourceWorldResetter"));
        World world = Bukkit.getWorld("resources");
        line("join Steve", "tp Steve resources 5 64 5", "rwr reset");
        // Five ticks give the reset time to get past the event if cancelling did not stop it.
        server.tick(5);

        // The event fired exactly once, for the resource world.
        assertEquals(List.of("resources"), seen);
        assertTrue(printed("World reset cancelled by a PreResetEvent listener"));
        // Same World object and Steve still inside, so neither the unload nor the teleport ran.
        assertSame(world, Bukkit.getWorld("resources"));
        assertEquals("resources", worldOf("Steve"));
        assertFalse(printed(DONE));
    }

    @Test
    void resetStoppedMidDeleteIsResumedAtTheNextStart() throws Exception {
        start(WORLD);
        line("rwr reset");
        // The folder is deleted off the main thread; the server stops before its callback runs.
        server.stop();
        File stateFile = new File(dataFolder(), "reset-state.yml");
        // The state file left behind names the DELETE phase that was running when the server
        // stopped.
        assertTrue(Files.readString(stateFile.toPath()).contains("phase: DELETE"));

        start(WORLD);
        // The incomplete reset is reported as soon as the plugin starts again.
        assertTrue(printed("INCOMPLETE RESET DETECTED: world='resources', type=full, phase=DELETE"));
        // Auto-resume fires on tick 1200 after start, one minute at 20 ticks a second: after 1199
        // ticks nothing is printed, and one more tick prints the resume line.
        server.tick(1199);
        assertFalse(printed("Auto-resuming incomplete reset"));
        server.tick();
        assertTrue(printed("Auto-resuming incomplete reset for world 'resources' at phase DELETE"));
        tickUntil(DONE, 20);
        // A completed reset removes the state file.
        assertFalse(stateFile.exists());
        assertTrue(read("plugins/ResourceWorldResetter/reset-history.yml").contains("success: true"));
    }

    @Test
    void resetStartedBeforeTheAutoResumeIsNotRunTwice() throws Exception {
        start(WORLD);
        line("rwr reset");
        server.stop();

        start(WORLD);
        // One tick short of the 1200-tick auto-resume, a manual reset starts first.
        server.tick(1199);
        line("rwr reset");
        // These 5 ticks carry the count to 1204, past tick 1200, yet no auto-resume is printed
        // because the manual reset already took the pending one.
        server.tick(5);
        assertFalse(printed("Auto-resuming incomplete reset"));
        assertTrue(printed(DONE));
        assertFalse(new File(dataFolder(), "reset-state.yml").exists());
        // The state file is gone and the world folder has a fresh level.dat.
        assertTrue(new File(folder, "resources/level.dat").exists());
    }

    @Test
    void phaseRulesTheEngineRestsOn() {
        // fromString trims and ignores case; a blank or unknown name gives null.
        assertEquals(ResetPhase.DELETE, ResetPhase.fromString(" delete "));
        assertNull(ResetPhase.fromString(" "));
        assertNull(ResetPhase.fromString("REGION"));
        // next() walks the region flow, and REGION_DELETE leads to COMPLETE.
        assertEquals(ResetPhase.REGION_TELEPORT, ResetPhase.REGION_PRECHECK.next());
        assertEquals(ResetPhase.COMPLETE, ResetPhase.REGION_DELETE.next());
        assertFalse(ResetPhase.COMPLETE.isActive());
        // As these five cases show, a FAILED first argument resumes at the third argument when it
        // is set and not IDLE, else at the second; any other first argument is kept; all null
        // gives IDLE.
        assertEquals(ResetPhase.UNLOAD, ResetPhase.resolveResumePhase(ResetPhase.FAILED, ResetPhase.DELETE, ResetPhase.UNLOAD));
        assertEquals(ResetPhase.DELETE, ResetPhase.resolveResumePhase(ResetPhase.FAILED, ResetPhase.DELETE, ResetPhase.IDLE));
        assertEquals(ResetPhase.TELEPORT, ResetPhase.resolveResumePhase(ResetPhase.TELEPORT, ResetPhase.IDLE, null));
        assertEquals(ResetPhase.IDLE, ResetPhase.resolveResumePhase(ResetPhase.FAILED, ResetPhase.IDLE, null));
        assertEquals(ResetPhase.IDLE, ResetPhase.resolveResumePhase(null, null, null));
    }
}
