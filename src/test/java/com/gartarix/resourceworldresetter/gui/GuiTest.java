/*
 * Drives the admin menu with clicks typed as Steve. After each click it checks the saved
 * config.yml, the printed output and the player's world. The test class also listens for every
 * inventory click at MONITOR priority and records whether it was cancelled, so each test can check
 * that the menu cancelled the clicks it handled. The cases are the main menu settings, choosing
 * the resource world, resetting from the menu, the teleport menu, and clicks without permission or
 * outside the items.
 */
package com.gartarix.resourceworldresetter.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarix.resourceworldresetter.HostHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

class GuiTest extends HostHarness implements Listener {
    /**
     * One entry per click that reached the listener, in order. true means the click had been
     * cancelled.
     */
    private final List<Boolean> cancelled = new ArrayList<>();

    /**
     * MONITOR handlers run after every other priority, so the recorded flag is the final one.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClick(InventoryClickEvent event) {
        cancelled.add(event.isCancelled());
    }

    /** Starts with the resource world "resources" and Steve, an op, in the admin menu. */
    private void openAdminMenu() throws Exception {
        start("world:\n  name: resources\n");
        // Registered under the plug-in because registerEvents needs an owning plug-in. This has to
        // happen after start, once the plug-in exists.
        Bukkit.getPluginManager().registerEvents(this, Bukkit.getPluginManager().getPlugin("ResourceWorldResetter"));
        line("join Steve", "op Steve", "as Steve rwr gui");
    }

    /** Clicks as Steve, runs a tick (the debounced reschedule) and reads config.yml from disk. */
    private YamlConfiguration click(String slot) {
        // Cleared first so that each check sees only this click's lines.
        server.clearOutput();
        line("click Steve " + slot);
        server.tick();
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
    }

    private String worldOfSteve() {
        return Bukkit.getPlayerExact("Steve").getWorld().getName();
    }

    @Test
    void mainMenuClicksChangeTheSettingsAndTheSchedule() throws Exception {
        openAdminMenu();

        // Slot 11 cycles the mode from daily to weekly to monthly and back to daily. Each change
        // is saved, reschedules the reset and redraws the menu.
        assertEquals("weekly", click("11").getString("schedule.mode"));
        assertTrue(printed("Rescheduled reset tasks") && printed("Next weekly reset computed"));
        assertTrue(printed("Current: weekly"), "menu redrawn with the new value");
        assertEquals("monthly", click("11").getString("schedule.mode"));
        assertEquals("daily", click("11").getString("schedule.mode"));
        // A fourth click leaves the mode at weekly for the day clicks that follow.
        click("11");

        // A left click raises a value by one and a right click lowers it, so the day goes from 1
        // to 2 and back, and the hour from 3 to 4 and back.
        assertEquals(2, click("12").getInt("schedule.day"));
        assertTrue(printed("Rescheduled reset tasks"));
        assertEquals(1, click("12 right").getInt("schedule.day"));
        assertTrue(printed("Rescheduled reset tasks"));

        assertEquals(4, click("13").getInt("schedule.hour"));
        assertTrue(printed("Next reset scheduled at") && printed("T04:00"));
        assertEquals(3, click("13 right").getInt("schedule.hour"));
        assertTrue(printed("Rescheduled reset tasks"));

        // Raising the warning minutes from 15 to 16 also replaces the interval list with that one
        // value. Only the warning task is rescheduled.
        YamlConfiguration config = click("14");
        assertEquals(16, config.getInt("warnings.minutes"));
        assertEquals(List.of(16), config.getIntegerList("warnings.intervals"));
        assertTrue(printed("warning rescheduled independently") && printed("[interval=16m]"));
        assertEquals(15, click("14 right").getInt("warnings.minutes"));

        // Slot 15 toggles region resets, and the redrawn menu shows the new state.
        assertTrue(click("15").getBoolean("regions.enabled"));
        assertTrue(printed("Current: enabled"));
        assertFalse(click("15").getBoolean("regions.enabled"));

        // Twelve clicks in all: four on the mode, and two each on the day, hour, warnings and
        // regions.
        assertEquals(12, cancelled.size());
        assertFalse(cancelled.contains(false), "every click in the menu is cancelled");
    }

    @Test
    void worldListSetsTheResourceWorldAndReturnsToTheMainMenu() throws Exception {
        openAdminMenu();
        // A second world is loaded so that the selection list offers more than the main world.
        Bukkit.createWorld(new WorldCreator("mining"));

        click("10");
        assertTrue(printed("opened 'Select the resource world' (9 slots)"));
        assertTrue(printed("slot 0: MAP 'world'") && printed("slot 2: MAP 'mining'"));
        // Clicking a world's slot saves it as world.name and reopens the main menu, which now
        // shows that world.
        assertEquals("mining", click("2").getString("world.name"));
        assertTrue(printed("World name set to mining"));
        assertTrue(printed("opened 'Resource World Admin'") && printed("Current: mining"));
        assertEquals(List.of(true, true), cancelled);
    }

    @Test
    void resetNowClosesTheMenuAndStartsAManualReset() throws Exception {
        openAdminMenu();

        // Slot 16 closes the menu and starts a reset at once. Up to 200 ticks are allowed for it
        // to finish and write a new level.dat.
        click("16");
        assertTrue(printed("Starting world reset process for resources"));
        assertFalse(printed("opened 'Resource World Admin'"), "menu closed");
        tickUntil("Resource world reset completed", 200);
        assertTrue(new File(folder, "resources/level.dat").isFile());
    }

    @Test
    void teleportMenuTakesThePlayerIntoAndOutOfTheResourceWorld() throws Exception {
        openAdminMenu();

        // Slot 22 opens the teleport menu. Its slot 11 moves Steve into the resource world, and
        // its slot 15 moves him back out to world.
        click("22");
        assertTrue(printed("opened 'Teleport'"));
        click("11");
        assertEquals("resources", worldOfSteve());
        assertTrue(printed("[Steve] You were teleported to the resource world."));

        line("as Steve rwr gui", "click Steve 22");
        click("15");
        assertEquals("world", worldOfSteve());
        assertTrue(printed("[Steve] [RWR] You have been teleported out of the resource world."));
        assertFalse(cancelled.contains(false));

        // While a reset runs, the teleport into the resource world is refused and Steve stays in
        // world.
        line("rwr reset", "as Steve rwr gui", "click Steve 22", "click Steve 11");
        assertEquals("world", worldOfSteve());
        assertTrue(printed("[Steve] [RWR] A reset is already in progress."));
    }

    @Test
    void clicksWithoutPermissionOrOutsideTheItemsChangeNothing() throws Exception {
        openAdminMenu();
        // Read before any click so that the end of the test can check the file is unchanged.
        String before = Files.readString(new File(dataFolder(), "config.yml").toPath());

        // Without op, the region toggle is refused and the menu still shows disabled.
        line("deop Steve");
        click("15");
        assertTrue(printed("[Steve] [RWR] You do not have permission to use this menu."));
        assertTrue(printed("Current: disabled"));

        line("op Steve");
        // Neither -999, 0 nor 40 is an item slot. None of them changes a setting or closes the
        // menu.
        click("-999");
        click("0");
        click("40");
        assertTrue(printed("opened 'Resource World Admin'"), "menu still open");
        assertFalse(printed("Rescheduled") || printed("set to"));
        assertEquals(before, Files.readString(new File(dataFolder(), "config.yml").toPath()));
        // Four cancelled entries: the refused click and the three clicks outside the items.
        assertEquals(List.of(true, true, true, true), cancelled);
    }
}
