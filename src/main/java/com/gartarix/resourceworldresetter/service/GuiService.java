/*
 * Builds one admin GUI and one teleport GUI from the plugin core when constructed, and hands out
 * those same instances. openAdminGui shows a player the admin main menu.
 */
package com.gartarix.resourceworldresetter.service;

import com.gartarix.resourceworldresetter.RwrPluginCore;
import com.gartarix.resourceworldresetter.gui.AdminGUI;
import com.gartarix.resourceworldresetter.gui.TeleportGUI;

import org.bukkit.entity.Player;

public final class GuiService {
    private final AdminGUI adminGUI;
    private final TeleportGUI teleportGUI;

    public GuiService(RwrPluginCore core) {
        this.adminGUI = new AdminGUI(core);
        this.teleportGUI = new TeleportGUI(core);
    }

    public AdminGUI getAdminGUI() {
        return adminGUI;
    }

    public TeleportGUI getTeleportGUI() {
        return teleportGUI;
    }

    public void openAdminGui(Player player) {
        if (adminGUI != null) {
            adminGUI.openMainMenu(player);
        }
    }
}
