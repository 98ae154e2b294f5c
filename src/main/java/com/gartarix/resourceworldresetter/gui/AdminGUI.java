package com.gartarix.resourceworldresetter.gui;

import com.gartarix.resourceworldresetter.RwrPluginCore;
import com.gartarix.resourceworldresetter.util.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The admin menu: one item a setting, each showing its current value, and a list of the loaded
 * worlds to choose the resource world from. AdminGUIListener applies the clicks through the core.
 */
public class AdminGUI {
    static final int WORLD_SLOT = 10;
    static final int RESET_TYPE_SLOT = 11;
    static final int RESET_DAY_SLOT = 12;
    static final int RESTART_HOUR_SLOT = 13;
    static final int WARNING_TIME_SLOT = 14;
    static final int REGIONS_SLOT = 15;
    static final int RESET_NOW_SLOT = 16;
    static final int TELEPORT_SLOT = 22;

    private final RwrPluginCore core;

    public AdminGUI(RwrPluginCore core) {
        this.core = core;
    }

    public void openMainMenu(Player player) {
        MainMenu menu = new MainMenu();
        menu.inventory = Bukkit.createInventory(menu, 27, core.getMessages().text("gui.admin.title"));
        drawMainMenu(menu.inventory);
        player.openInventory(menu.inventory);
    }

    /**
     * Sets every item of the main menu from the current settings. Also called on an open menu after
     * a change, so it shows the new value without being reopened.
     */
    void drawMainMenu(Inventory inventory) {
        MessageManager messages = core.getMessages();
        String world = core.getWorldName().isEmpty() ? messages.text("gui.admin.world.none") : core.getWorldName();
        boolean regions = core.isRegionsEnabled();
        inventory.setItem(WORLD_SLOT, menuItem(messages, Material.GRASS_BLOCK, "gui.admin.world", Map.of("world", world)));
        inventory.setItem(RESET_TYPE_SLOT, menuItem(messages, Material.CLOCK, "gui.admin.reset-type",
                Map.of("type", core.getResetType())));
        inventory.setItem(RESET_DAY_SLOT, menuItem(messages, Material.PAPER, "gui.admin.reset-day",
                Map.of("day", String.valueOf(core.getResetDay()))));
        inventory.setItem(RESTART_HOUR_SLOT, menuItem(messages, Material.COMPASS, "gui.admin.restart-hour",
                Map.of("hour", String.valueOf(core.getRestartTime()))));
        inventory.setItem(WARNING_TIME_SLOT, menuItem(messages, Material.BELL, "gui.admin.warning-time",
                Map.of("minutes", String.valueOf(core.getResetWarningTime()))));
        inventory.setItem(REGIONS_SLOT, menuItem(messages, regions ? Material.LIME_WOOL : Material.RED_WOOL,
                "gui.admin.regions", Map.of("state", messages.text(regions ? "gui.state.enabled" : "gui.state.disabled"))));
        inventory.setItem(RESET_NOW_SLOT, menuItem(messages, Material.TNT, "gui.admin.reset-now", Map.of()));
        inventory.setItem(TELEPORT_SLOT, menuItem(messages, Material.ENDER_PEARL, "gui.admin.teleport", Map.of()));
    }

    /**
     * Lists the loaded worlds, one a slot from slot 0, in as many rows of nine as they need (at
     * most six).
     */
    public void openWorldMenu(Player player) {
        List<String> worldNames = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            worldNames.add(world.getName());
        }
        int size = Math.min(54, Math.max(9, (worldNames.size() + 8) / 9 * 9));
        WorldMenu menu = new WorldMenu(worldNames);
        menu.inventory = Bukkit.createInventory(menu, size, core.getMessages().text("gui.worlds.title"));
        for (int slot = 0; slot < Math.min(size, worldNames.size()); slot++) {
            menu.inventory.setItem(slot, menuItem(core.getMessages(), Material.MAP, "gui.worlds.world",
                    Map.of("world", worldNames.get(slot))));
        }
        player.openInventory(menu.inventory);
    }

    /**
     * An item named by the key's ".name" text, with the ".lore" text split on "\n" as its lore.
     */
    static ItemStack menuItem(MessageManager messages, Material material, String key, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(key + ".name", placeholders));
        meta.setLore(Arrays.asList(messages.text(key + ".lore", placeholders).split("\n")));
        item.setItemMeta(meta);
        return item;
    }

    /** Marks the main menu's inventory. */
    static final class MainMenu implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Marks the world list's inventory and keeps which world each slot shows. */
    static final class WorldMenu implements InventoryHolder {
        private final List<String> worldNames;
        private Inventory inventory;

        WorldMenu(List<String> worldNames) {
            this.worldNames = worldNames;
        }

        String worldAt(int slot) {
            return worldNames.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
