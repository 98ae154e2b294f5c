/*
 * Keeps players off unsafe spots in resource worlds by hooking Bukkit player events. Teleports and
 * respawns into a resource world are redirected to a location chosen by TeleportSafety, and the
 * player's facing is kept. Moves that end on a safe standing spot are remembered per player, and
 * that memory is cleared when the player quits.
 */
package com.gartarix.resourceworldresetter.teleport.listener;

import com.gartarix.resourceworldresetter.service.TeleportService;
import com.gartarix.resourceworldresetter.teleport.TeleportSafety;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerSafetyListener implements Listener {
    private final JavaPlugin plugin;
    private final TeleportService teleportService;
    private final TeleportSafety teleportSafety;

    public PlayerSafetyListener(JavaPlugin plugin, TeleportService teleportService) {
        this.plugin = plugin;
        this.teleportService = teleportService;
        this.teleportSafety = teleportService.getTeleportSafety();
    }

    /**
     * HIGHEST priority runs after most other listeners have set the destination, so the safe spot
     * replaces their final choice; cancelled teleports are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }

        World destinationWorld = event.getTo().getWorld();
        if (!teleportService.isResourceWorld(destinationWorld)) {
            return;
        }

        Location desired = event.getTo();
        Location safeDestination = teleportSafety.getSafeTeleportLocation(desired);
        // If the safe spot is in the same block as the requested one, the event is left unchanged,
        // so positions within a block aren't snapped.
        if (safeDestination == null || teleportSafety.sameBlock(desired, safeDestination)) {
            return;
        }

        // Only the position is replaced; yaw and pitch are copied so the player still faces the
        // direction they were sent.
        safeDestination.setYaw(desired.getYaw());
        safeDestination.setPitch(desired.getPitch());
        event.setTo(safeDestination);
        teleportSafety.rememberSafeLocation(event.getPlayer(), safeDestination);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Location desired = event.getRespawnLocation();
        if (desired == null || desired.getWorld() == null) {
            return;
        }

        if (!teleportService.isResourceWorld(desired.getWorld())) {
            return;
        }

        Player player = event.getPlayer();
        Location safeRespawn = teleportSafety.getPreferredTeleportLocation(player, desired);

        if (safeRespawn == null) {
            return;
        }

        safeRespawn.setYaw(desired.getYaw());
        safeRespawn.setPitch(desired.getPitch());
        event.setRespawnLocation(safeRespawn);
        teleportSafety.rememberSafeLocation(player, safeRespawn);

        // Fall distance and invulnerability are set one tick later, once the respawn has placed
        // the player, and only if the player is still online.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            player.setFallDistance(0F);
            // 40 ticks is two seconds at 20 ticks per second; Math.max keeps any longer protection
            // the player already has.
            player.setNoDamageTicks(Math.max(player.getNoDamageTicks(), 40));
        });
    }

    /**
     * MONITOR priority only observes the move and never alters the event; it records positions
     * that pass the safety check.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        // Moves within a single block are ignored, so turning the head and small steps don't
        // trigger safety checks.
        if (to == null || from == null || teleportSafety.sameBlock(from, to)) {
            return;
        }

        if (!teleportService.isResourceWorld(to.getWorld())) {
            return;
        }

        if (teleportSafety.isSafeStandingLocation(to)) {
            teleportSafety.rememberSafeLocation(event.getPlayer(), to);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        teleportSafety.clearSafeLocations(event.getPlayer());
    }
}
