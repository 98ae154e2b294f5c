package com.gartarix.resourceworldresetter.gui;

import com.gartarix.resourceworldresetter.RwrPluginCore;
import com.gartarix.resourceworldresetter.notify.AdminNotifier;
import com.gartarix.resourceworldresetter.reset.ResetMode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Applies clicks in the admin menus through the core. Only players with the admin permission may
 * change anything.
 */
public class AdminGUIListener implements Listener {
    private final RwrPluginCore core;
    private final AdminGUI adminGUI;

    public AdminGUIListener(RwrPluginCore core, AdminGUI adminGUI) {
        this.core = core;
        this.adminGUI = adminGUI;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof AdminGUI.MainMenu) && !(holder instanceof AdminGUI.WorldMenu)) {
            return;
        }
        // Every click while a menu is open is cancelled, in the player's own inventory too, so no
        // item moves in or out of the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        ItemStack clicked = event.getCurrentItem();
        if (slot < 0 || slot >= top.getSize() || clicked == null || clicked.getType().isAir()
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!player.hasPermission(AdminNotifier.DEFAULT_ADMIN_PERMISSION)) {
            core.getMessages().send(player, "gui.no-permission");
            return;
        }

        if (holder instanceof AdminGUI.WorldMenu worldMenu) {
            core.setWorldName(worldMenu.worldAt(slot));
            adminGUI.openMainMenu(player);
            return;
        }

        // Left click steps a number up, right click steps it down.
        int step = event.isRightClick() ? -1 : 1;
        switch (slot) {
            case AdminGUI.WORLD_SLOT -> {
                adminGUI.openWorldMenu(player);
                return;
            }
            case AdminGUI.RESET_TYPE_SLOT -> {
                // Steps daily, weekly, monthly, then back to daily.
                ResetMode[] modes = ResetMode.values();
                core.setResetType(modes[(core.getResetMode().ordinal() + 1) % modes.length].getConfigValue());
            }
            case AdminGUI.RESET_DAY_SLOT -> core.setResetDay(core.getResetDay() + step);
            case AdminGUI.RESTART_HOUR_SLOT -> core.setRestartTime(core.getRestartTime() + step);
            case AdminGUI.WARNING_TIME_SLOT -> core.setResetWarningTime(core.getResetWarningTime() + step);
            case AdminGUI.REGIONS_SLOT -> core.setRegionsEnabled(!core.isRegionsEnabled());
            case AdminGUI.RESET_NOW_SLOT -> {
                player.closeInventory();
                core.resetResourceWorld();
                return;
            }
            case AdminGUI.TELEPORT_SLOT -> {
                core.getTeleportGUI().open(player);
                return;
            }
            default -> {
                return;
            }
        }
        // The setters validate, so the menu shows the value as stored, not as requested.
        adminGUI.drawMainMenu(top);
    }
}
