package com.gartarix.resourceworldresetter.world;

import com.gartarix.resourceworldresetter.util.LogUtil;

import java.util.function.LongSupplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads, creates and unloads worlds through Bukkit. Multiverse-Core is only detected here; no world
 * operation goes through it.
 */
public class WorldManagerBridge {
    private static final String MULTIVERSE_PLUGIN_NAME = "Multiverse-Core";

    private final JavaPlugin plugin;
    private final LongSupplier seedSupplier;

    /**
     * @param plugin owning plugin, used for logging
     * @param seedSupplier configured world seed, read on every creation; 0 means a random seed
     */
    public WorldManagerBridge(JavaPlugin plugin, LongSupplier seedSupplier) {
        this.plugin = plugin;
        this.seedSupplier = seedSupplier;
    }

    public boolean isWorldLoaded(String worldName) {
        return Bukkit.getWorld(worldName) != null;
    }

    /**
     * Creates the world, or loads it when its folder already exists.
     *
     * @return true when the world is loaded afterwards
     */
    public boolean createWorld(String worldName) {
        WorldCreator creator = new WorldCreator(worldName);
        long seed = seedSupplier.getAsLong();
        // A new WorldCreator already holds a fresh random seed, so a seed of 0 leaves it as it is
        // and every reset brings new terrain.
        if (seed != 0L) {
            creator.seed(seed);
        }
        LogUtil.log(plugin.getLogger(),
                "Creating or loading world '" + worldName + "' with " + (seed != 0L ? "configured seed " + seed : "a random seed"),
                Level.INFO);
        Bukkit.createWorld(creator);
        return isWorldLoaded(worldName);
    }

    /**
     * Unloads the world without saving, since its folder is deleted next. A world that is not
     * loaded counts as unloaded.
     *
     * @return true when the world is no longer loaded
     */
    public boolean unloadWorld(String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return true;
        }
        // Bukkit refuses the main world and a world that still has players in it.
        boolean unloaded = Bukkit.unloadWorld(world, false);
        if (!unloaded) {
            LogUtil.log(plugin.getLogger(), "Bukkit refused to unload world '" + worldName + "'", Level.WARNING);
        }
        return unloaded;
    }

    /**
     * @return true when the Multiverse-Core plugin is present and enabled
     */
    public boolean isMultiverseAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled(MULTIVERSE_PLUGIN_NAME);
    }
}
