package com.gartarix.resourceworldresetter.gui;

import com.gartarix.resourceworldresetter.RwrPluginCore;
import com.gartarix.resourceworldresetter.service.TeleportService;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Carries out clicks in the teleport menu: into the resource world, or out of it to where players
 * are sent at a reset.
 */
public class TeleportGUIListener implements Listener {
    private final RwrPluginCore core;
    private final TeleportService teleportService;

    /**
     * The menu is recognised by its inventory holder, so the TeleportGUI itself is not kept.
     */
    public TeleportGUIListener(RwrPluginCore core, TeleportGUI teleportGUI, TeleportService teleportService) {
        this.core = core;
        this.teleportService = teleportService;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof TeleportGUI.Menu)) {
            return;
        }
        // Cancelled wherever the click lands, so no item moves in or out of the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize() || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (slot == TeleportGUI.TO_RESOURCE_WORLD_SLOT) {
            player.closeInventory();
            // As /rwr tp: no teleport into the resource world while a reset runs. Otherwise the
            // teleport service tells the player how it went.
            if (core.isResetInProgress()) {
                core.getMessages().send(player, "command.reset.in-progress");
            } else {
                teleportService.teleportPlayerToConfiguredWorld(player);
            }
        } else if (slot == TeleportGUI.LEAVE_RESOURCE_WORLD_SLOT) {
            player.closeInventory();
            leaveResourceWorld(player);
        }
    }

    /**
     * Sends the player to the safe spawn of the world that a reset moves players to. With no
     * resource world loaded, the source is null and the target is resolved without one.
     */
    private void leaveResourceWorld(Player player) {
        World target = teleportService.getTeleportTargetWorld(Bukkit.getWorld(core.getWorldName()));
        if (target != null && player.teleport(teleportService.getSafeSpawnLocation(target))) {
            core.getMessages().send(player, "gui.teleport.left");
        } else {
            core.getMessages().send(player, "gui.teleport.leave-failed");
        }
    }
}
