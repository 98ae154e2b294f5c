/*
 * Starts the plug-in with hand-written config.yml or messages.yml files and checks what it saves
 * back and prints. The cases are out-of-range schedule and history values clamped by mode, retry
 * delays that run past their list, the move of an old flat config to version 2, and a missing
 * message key. Saved values are read back from disk with YamlConfiguration, not from the running
 * plug-in.
 */
package com.gartarix.resourceworldresetter.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.gartarix.resourceworldresetter.HostHarness;

class ConfigRulesTest extends HostHarness {

    private File configFile() {
        return new File(dataFolder(), "config.yml");
    }

    private YamlConfiguration savedConfig() {
        return YamlConfiguration.loadConfiguration(configFile());
    }

    /**
     * Reads a resource from the test class path as UTF-8 text, so a test can start from the
     * shipped file and edit it.
     */
    private static String jarResource(String name) throws Exception {
        try (InputStream in = ConfigRulesTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void validationCorrectsOutOfRangeValuesPerMode() throws Exception {
        // Weekly days run from 1 to 7, so 9 becomes 7 and is logged. Hour 25 becomes 23, and a
        // history limit of 5 rises to 10.
        start("schedule:\n  mode: weekly\n  hour: 25\n  day: 9\nreset:\n  history:\n    max-entries: 5\n");
        assertTrue(printed("[WARNING] [ResourceWorldResetter] Config schedule.day was 9; set to 7"));
        YamlConfiguration saved = savedConfig();
        assertEquals(23, saved.getInt("schedule.hour"));
        assertEquals(7, saved.getInt("schedule.day"));
        assertEquals(10, saved.getInt("reset.history.max-entries"));

        // Monthly caps the day at 28, hour -1 becomes 0, and 20000 entries fall to 10000. Together
        // with the case above, this pins hours to 0..23 and history to 10..10000 entries.
        Files.writeString(configFile().toPath(),
                "schedule:\n  mode: monthly\n  hour: -1\n  day: 31\nreset:\n  history:\n    max-entries: 20000\n");
        line("rwr reload");
        saved = savedConfig();
        assertEquals(0, saved.getInt("schedule.hour"));
        assertEquals(28, saved.getInt("schedule.day"));
        assertEquals(10000, saved.getInt("reset.history.max-entries"));

        // Daily mode does not read the day, so it is left alone.
        Files.writeString(configFile().toPath(), "schedule:\n  mode: hourly\n  day: 31\n");
        line("rwr reload");
        saved = savedConfig();
        // 'hourly' is not a known mode, so it is saved back as daily.
        assertEquals("daily", saved.getString("schedule.mode"));
        assertEquals(31, saved.getInt("schedule.day"));
        assertTrue(printed("[Console] [RWR] Configuration reloaded."));
    }

    @Test
    void retryDelayPastTheListEndRepeatsTheLastOne() throws Exception {
        // The main world cannot be unloaded, so every pass fails at UNLOAD.
        start("world:\n  name: world\nreset:\n  retry:\n    max-attempts: 3\n    delays-seconds: [1, 2]\n");
        line("rwr reset");
        // Delays are counted at 20 ticks a second. Retry 1 waits 1 second, so retry 2 is not
        // scheduled within 19 ticks but appears by the 21st.
        assertTrue(printed("Scheduling retry 1/3 in 1 seconds."));
        server.tick(19);
        assertFalse(printed("Scheduling retry 2/3"));
        tickUntil("Scheduling retry 2/3 in 2 seconds.", 2);
        // The list has only two delays, so retry 3 reuses the last one, 2 seconds (40 ticks). The
        // third failure then ends the reset.
        tickUntil("Scheduling retry 3/3 in 2 seconds.", 41);
        tickUntil("Reset failed after 3 retries", 41);
    }

    @Test
    void migratesLegacyFlatConfigAndLeavesACurrentOneAlone() throws Exception {
        // The flat keys move to nested ones: worldName to world.name, resetDay to schedule.day,
        // and resetWarningTime to a one-entry warnings.intervals. The old keys are removed from
        // the file.
        start("worldName: resources\nresetType: weekly\nrestartTime: 5\nresetDay: 3\nresetWarningTime: 10\n");
        assertTrue(printed("Migrated config.yml to version 2"));
        assertTrue(printed("worldName=resources, resetType=weekly, restartTime=5, resetWarningTime=10"));
        YamlConfiguration saved = savedConfig();
        assertEquals(2, saved.getInt("config-version"));
        assertEquals("resources", saved.getString("world.name"));
        assertEquals(3, saved.getInt("schedule.day"));
        assertEquals(List.of(10), saved.getIntegerList("warnings.intervals"));
        assertFalse(saved.contains("worldName") || saved.contains("resetDay"));
        // Stopped by hand so the same test can start a fresh host with a different config.
        server.stop();

        // The shipped config with two values changed is read as it is. The file on disk stays byte
        // for byte the same, so no migration or rewrite took place.
        String current = jarResource("config.yml").replace("name: \"\"", "name: resources").replace("hour: 3", "hour: 4");
        start(current);
        assertTrue(printed("restartTime=4"));
        assertArrayEquals(current.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(configFile().toPath()));
    }

    @Test
    void messagesFillPlaceholdersAndShowAMissingKey() throws Exception {
        // Written before start, with the reload text removed, so the plug-in keeps this file
        // instead of saving the shipped copy.
        dataFolder().mkdirs();
        Files.writeString(new File(dataFolder(), "messages.yml").toPath(),
                jarResource("messages.yml").replace("    done: \"&aConfiguration reloaded.\"\n", ""));
        start(null);
        // The region text shows its placeholders filled. The reload reply has no text, so a
        // warning is logged and the key itself is sent after the prefix.
        line("rwr region add 3 -4", "rwr reload");
        assertTrue(printed("[Console] [RWR] Region 3,-4 added."));
        assertTrue(printed("[WARNING] [ResourceWorldResetter] Missing message 'command.reload.done' in messages.yml"));
        assertTrue(printed("[Console] [RWR] command.reload.done"));
    }
}
