/*
 * Drives /rwr through console lines and lines typed as joined players, and checks each reply by
 * its printed text, in the form "[sender] [RWR] text". The tests cover the dry run, a manual reset
 * and what is refused while it runs, status and history, resuming from a reset-state.yml written
 * by hand, the region list kept in config.yml, reload, permissions, the player-only gui and tab
 * completion for each sender. Each test starts its own host, and ticks run only where a reset must
 * finish.
 */
package com.gartarix.resourceworldresetter.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarix.resourceworldresetter.HostHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.Test;

class RwrCommandTest extends HostHarness {
    private static final String WORLD = "world:\n  name: resources\n";

    @Test
    void dryrunResetStatusAndHistory() throws Exception {
        start(WORLD);
        // Steve joins and teleports into the resource world before any reset runs. The dry run
        // only checks the gates and starts nothing.
        line("join Steve", "as Steve rwr tp", "rwr dryrun");
        assertTrue(printed("[Console] [RWR] Dry run: every preflight gate passed; a reset would go ahead."));

        // A running reset is neither resumed, cancelled nor entered by /rwr tp.
        line("rwr reset", "rwr reset", "rwr resume", "rwr resume cancel", "as Steve rwr tp", "rwr status");
        assertTrue(printed("[Console] [RWR] Reset of 'resources' requested; /rwr status shows how it goes."));
        assertTrue(printed("[Steve] [RWR] You were moved to a safe spot in world."));
        // The first reset is accepted. The second reset, the resume and the resume cancel are each
        // refused as already running, which gives the three console lines counted here. Steve's tp
        // is refused on his own line, so he stays in world.
        assertEquals(3, server.output().stream()
                .filter(s -> s.equals("[Console] [RWR] A reset is already in progress.")).count());
        assertTrue(printed("[Steve] [RWR] A reset is already in progress."));
        assertEquals("world", Bukkit.getPlayerExact("Steve").getWorld().getName());
        // No tick has run yet, but status already reports DELETE, so the earlier phases happened
        // during the command lines themselves. The rest of the work needs the ticks below, at most
        // 100.
        assertTrue(printed("[Console] [RWR] Reset running: phase DELETE"));
        tickUntil("The resource world has been reset", 100);

        // Cleared so that the checks below see only the replies to these three commands and none
        // of the reset's own lines.
        server.clearOutput();
        line("rwr status", "rwr history", "rwr history x");
        assertTrue(printed("[Console] [RWR] World: resources"));
        assertTrue(printed("[Console] [RWR] Schedule: daily, day 1, hour 3"));
        assertTrue(printed("[Console] [RWR] Warnings: 15m, 5m, 1m"));
        // A finished reset leaves nothing to resume, so the saved phase is back to IDLE.
        assertTrue(printed("[Console] [RWR] Auto-resume queued: no, saved resume phase: IDLE"));
        assertFalse(printed("Last completed reset: none"));
        assertTrue(printed("[Console] [RWR] Last 1 reset(s):"));
        // The single history entry ends with a clock time, the outcome and the duration in
        // milliseconds. The date part is not pinned.
        assertTrue(server.output().stream().anyMatch(s -> s.matches(".*\\d{2}:\\d{2}:\\d{2} full success in \\d+ ms")));
        // A history count that is not a whole number gets the same number message that region
        // coordinates get.
        assertTrue(printed("[Console] [RWR] 'x' is not a whole number."));
    }

    @Test
    void resetAndDryrunWithoutAWorldSayWhy() throws Exception {
        // Without a config.yml, the defaults name no world. Reset and dryrun refuse with two
        // differently worded texts, while history and status still answer.
        start(null);
        line("rwr reset", "rwr dryrun", "rwr history", "rwr status");
        assertTrue(printed("[Console] [RWR] No resource world is configured. Use /rwr gui to select one."));
        assertTrue(printed("[Console] [RWR] No resource world is configured. Select one with /rwr gui."));
        assertTrue(printed("[Console] [RWR] No resets recorded yet."));
        assertTrue(printed("[Console] [RWR] World: none"));
    }

    @Test
    void resumeCancelAndResumeAtPhase() throws Exception {
        File state = new File(dataFolder(), "reset-state.yml");
        state.getParentFile().mkdirs();
        // Written before start, this file describes a full reset interrupted at TELEPORT, and the
        // plug-in queues it for auto-resume when it starts.
        Files.writeString(state.toPath(), "worldName: resources\nregionReset: false\nphase: TELEPORT\n");
        start(WORLD);
        // Both 'bogus' and 'complete' are refused as phases. The lower-case 'precheck' further
        // down is accepted, so the phase name is matched regardless of case.
        line("rwr status", "rwr resume bogus", "rwr resume complete");
        assertTrue(printed("[Console] [RWR] Auto-resume queued: yes, saved resume phase: TELEPORT"));
        assertTrue(printed("[Console] [RWR] 'bogus' is not an active reset phase."));
        assertTrue(printed("[Console] [RWR] 'complete' is not an active reset phase."));

        // Cancelling deletes the state file, so the plain resume that follows finds nothing to
        // resume.
        line("rwr resume cancel", "rwr resume");
        assertTrue(printed("[Console] [RWR] Auto-resume cancelled and the interrupted reset cleared."));
        assertFalse(state.exists());
        assertTrue(printed("[Console] [RWR] There is no interrupted reset to resume."));

        // The state file is rewritten while the host runs, and resume picks it up. With
        // regionReset true, the reset takes the region path.
        Files.writeString(state.toPath(), "worldName: resources\nregionReset: true\nphase: REGION_DELETE\n");
        line("rwr resume");
        assertTrue(printed("[Console] [RWR] Resuming the interrupted region reset."));
        assertTrue(printed("Starting region-based reset for resources"));

        Files.writeString(state.toPath(), "worldName: resources\nregionReset: false\nphase: TELEPORT\n");
        // Naming a phase starts the full reset at that phase instead of at the saved TELEPORT.
        line("rwr resume precheck");
        assertTrue(printed("[Console] [RWR] Resuming the interrupted full reset at phase PRECHECK."));
        assertTrue(printed("Starting world reset process for resources at phase PRECHECK"));
        tickUntil("The resource world has been reset", 100);
        line("rwr status");
        // Once the resumed reset completes, nothing is queued and the saved phase is IDLE again.
        assertTrue(printed("Auto-resume queued: no, saved resume phase: IDLE"));
    }

    @Test
    void regionAddRemoveAndList() throws Exception {
        // A hand-edited entry with a space is the same region as "0,0".
        start(WORLD + "regions:\n  list: ['0, 0']\n");
        // Adding 0 0 matches the existing '0, 0' entry, so the list holds two regions, not three.
        // The new 3,-2 is written to config.yml at once.
        line("rwr region add 3 -2", "rwr region add 0 0", "rwr region list");
        assertTrue(printed("[Console] [RWR] Regions to reset (2):"));
        assertTrue(printed("[Console] [RWR] Region 3,-2 added."));
        assertTrue(printed("[Console] [RWR] - 3,-2"));
        assertTrue(Files.readString(new File(dataFolder(), "config.yml").toPath()).contains("3,-2"));

        // Removing a region that is not listed reports that nothing changed. '1 z' fails the
        // number check, and a single coordinate gets the usage line.
        line("rwr region remove 5 5", "rwr region remove 3 -2", "rwr region remove 0 0", "rwr region list", "rwr region add 1 z", "rwr region add 1");
        assertTrue(printed("[Console] [RWR] Region 5,5 is not listed; nothing was removed."));
        assertFalse(printed("Region 5,5 removed."));
        assertTrue(printed("[Console] [RWR] Region 3,-2 removed."));
        // With both regions removed, listing prints the empty-list text instead of a count.
        assertTrue(printed("[Console] [RWR] No regions are listed for reset."));
        assertTrue(printed("[Console] [RWR] 'z' is not a whole number."));
        assertTrue(printed("[Console] [RWR] /rwr region <add|remove> <x> <z>"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        start(WORLD);
        // config.yml is rewritten on disk after start, so only the reload can bring hour 5 into
        // status.
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), WORLD + "schedule:\n  hour: 5\n");
        line("rwr reload");
        // One tick runs between the reload and status. Status then shows the next reset at
        // 05:00:00 on some date.
        server.tick();
        line("rwr status");
        assertTrue(printed("[Console] [RWR] Configuration reloaded."));
        assertTrue(printed("[Console] [RWR] Schedule: daily, day 1, hour 5"));
        assertTrue(server.output().stream().anyMatch(s -> s.matches(".*Next reset: \\S+ 05:00:00")));
    }

    @Test
    void guiPlayersOnlyPermissionsAndUsage() throws Exception {
        start(WORLD);
        // Steve, as op, opens the 27-slot admin menu. The console's gui and tp are refused as
        // player-only, which gives the two lines counted below.
        line("join Steve", "op Steve", "as Steve rwr gui", "rwr gui", "rwr tp");
        assertTrue(printed("[Steve] opened 'Resource World Admin' (27 slots)"));
        assertEquals(2, server.output().stream()
                .filter(s -> s.equals("[Console] [RWR] Only players can use this command.")).count());

        // Alex was never made op. He is refused status but may still teleport, and an unknown
        // subcommand gives the console the help listing.
        line("join Alex", "as Alex rwr status", "as Alex rwr tp", "rwr bogus");
        assertTrue(printed("[Alex] [RWR] You do not have permission to use this command."));
        assertFalse(printed("[Alex] [RWR] Resource world status:"));
        assertTrue(printed("[Alex] You were teleported to the resource world."));
        assertTrue(printed("[Console] [RWR] ResourceWorldResetter commands:"));
        assertTrue(printed("[Console] [RWR] /rwr reload - reload the configuration"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        start(WORLD);
        line("join Alex");
        // tabComplete is called on the command directly. The last argument is the partial word
        // being completed.
        PluginCommand rwr = Bukkit.getPluginCommand("rwr");
        CommandSender console = Bukkit.getConsoleSender();
        CommandSender alex = Bukkit.getPlayerExact("Alex");

        // The console sees every subcommand in a fixed order. A prefix filters that order without
        // resorting it, so 're' keeps reset, resume, region and reload.
        assertEquals(List.of("gui", "tp", "reset", "dryrun", "status", "history", "resume", "region", "reload"),
                rwr.tabComplete(console, "rwr", new String[] {""}));
        assertEquals(List.of("reset", "resume", "region", "reload"), rwr.tabComplete(console, "rwr", new String[] {"re"}));
        // Alex is offered only tp, the one subcommand he was allowed above.
        assertEquals(List.of("tp"), rwr.tabComplete(alex, "rwr", new String[] {""}));
        // After resume come cancel and then the phases in order. The lower-case 'region' narrows
        // this to the four REGION_ phases, so matching is by prefix regardless of case.
        assertEquals(List.of("cancel", "PRECHECK", "TELEPORT", "UNLOAD", "DELETE", "RECREATE", "VERIFY",
                "REGION_PRECHECK", "REGION_TELEPORT", "REGION_UNLOAD", "REGION_DELETE"),
                rwr.tabComplete(console, "rwr", new String[] {"resume", ""}));
        assertEquals(List.of("REGION_PRECHECK", "REGION_TELEPORT", "REGION_UNLOAD", "REGION_DELETE"),
                rwr.tabComplete(console, "rwr", new String[] {"resume", "region"}));
        assertEquals(List.of("add", "remove", "list"), rwr.tabComplete(console, "rwr", new String[] {"region", ""}));
        // Alex gets nothing under region, not even the action names.
        assertEquals(List.of(), rwr.tabComplete(alex, "rwr", new String[] {"region", ""}));
    }
}
