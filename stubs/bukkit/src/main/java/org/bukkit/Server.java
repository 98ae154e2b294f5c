// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: worlds, players, plug-ins, scheduler and commands. */
public interface Server {
    World getWorld(String name);
    List<World> getWorlds();
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    File getWorldContainer();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    ConsoleCommandSender getConsoleSender();
    int broadcastMessage(String message);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    boolean getOnlineMode();
    String getVersion();
    String getBukkitVersion();
    String getName();
    Logger getLogger();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
