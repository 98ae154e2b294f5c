/*
 * Sends one player to the resource world named by a supplier, creating that world through the
 * provisioner when it isn't loaded. The player is moved with a plain Bukkit teleport to the spot
 * TeleportSafety derives from the world spawn. Each outcome is reported to the player through
 * message keys and written to the plugin log.
 */
package com.gartarix.resourceworldresetter.teleport;

import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.MessageManager;
import com.gartarix.resourceworldresetter.world.ResourceWorldProvisioner;
import com.gartarix.resourceworldresetter.world.WorldManagerBridge;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class ResourceWorldPlayerTeleport {
    private final Logger logger;
    private final MessageManager messages;
    private final Supplier<String> worldNameSupplier;
    private final ResourceWorldProvisioner worldProvisioner;
    private final WorldManagerBridge worldManagerBridge;
    private final TeleportSafety teleportSafety;

    public ResourceWorldPlayerTeleport(Logger logger,
                                       MessageManager messages,
                                       Supplier<String> worldNameSupplier,
                                       ResourceWorldProvisioner worldProvisioner,
                                       WorldManagerBridge worldManagerBridge,
                                       TeleportSafety teleportSafety) {
        this.logger = logger;
        this.messages = messages;
        this.worldNameSupplier = worldNameSupplier;
        this.worldProvisioner = worldProvisioner;
        this.worldManagerBridge = worldManagerBridge;
        this.teleportSafety = teleportSafety;
    }

    /**
     * Returns true only when the teleport went through. A null player, a blank configured name, a
     * world still missing after provisioning, or a refused teleport all return false, and every
     * one of these except the null player sends the player a message.
     */
    public boolean teleportToConfiguredWorld(Player player) {
        if (player == null) {
            return false;
        }

        // The name is read from the supplier on every call, so a changed name is picked up on the
        // next teleport.
        String worldName = worldNameSupplier.get();
        if (worldName == null || worldName.isBlank()) {
            player.sendMessage(messages.text("teleport.configured.no-world"));
            return false;
        }

        World targetWorld = Bukkit.getWorld(worldName);
        if (targetWorld == null) {
            // Provisioning is tried once and the lookup is then repeated; if the world is still
            // not loaded, the player is told it is unavailable.
            worldProvisioner.ensureResourceWorldExists();
            targetWorld = Bukkit.getWorld(worldName);
        }
        if (targetWorld == null) {
            player.sendMessage(messages.text("teleport.configured.unavailable"));
            return false;
        }

        // The world spawn is moved to a safe standing spot instead of being used as it is; with
        // none near it, the player lands on top of the spawn column.
        Location safeLocation = teleportSafety.getSafeSpawnLocation(targetWorld);
        boolean teleported;
        // Multiverse being present only adds a log line; the teleport below is the same Bukkit
        // call either way.
        if (worldManagerBridge.isMultiverseAvailable()) {
            LogUtil.log(logger, "Multiverse detected; using direct Bukkit safe teleport for /rwr tp", Level.INFO);
        }

        // Player.teleport returns false when the move doesn't happen, for example when a listener
        // cancels the teleport event.
        teleported = player.teleport(safeLocation);
        if (teleported) {
            player.sendMessage(messages.text("teleport.configured.success"));
            LogUtil.log(logger, "Teleported " + player.getName() + " to resource world via Bukkit fallback", Level.INFO);
            return true;
        }

        player.sendMessage(messages.text("teleport.configured.failed"));
        LogUtil.log(logger, "Failed to teleport " + player.getName() + " to resource world via Bukkit fallback", Level.SEVERE);
        return false;
    }
}
