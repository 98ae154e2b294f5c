package com.gartarix.resourceworldresetter.gui;

import com.gartarix.resourceworldresetter.RwrPluginCore;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The teleport menu opened from the admin menu: one item into the resource world and one out of
 * it. TeleportGUIListener carries out the clicks.
 */
public class TeleportGUI {
    static final int TO_RESOURCE_WORLD_SLOT = 11;
    static final int LEAVE_RESOURCE_WORLD_SLOT = 15;

    private final RwrPluginCore core;

    public TeleportGUI(RwrPluginCore core) {
        this.core = core;
    }

    public void open(Player player) {
        Menu menu = new Menu();
        menu.inventory = Bukkit.createInventory(menu, 27, core.getMessages().text("gui.teleport.title"));
        menu.inventory.setItem(TO_RESOURCE_WORLD_SLOT, AdminGUI.menuItem(core.getMessages(), Material.ENDER_PEARL,
                "gui.teleport.to-resource-world", Map.of()));
        menu.inventory.setItem(LEAVE_RESOURCE_WORLD_SLOT, AdminGUI.menuItem(core.getMessages(), Material.OAK_DOOR,
                "gui.teleport.leave-resource-world", Map.of()));
        player.openInventory(menu.inventory);
    }

    /** Marks the teleport menu's inventory. */
    static final class Menu implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
