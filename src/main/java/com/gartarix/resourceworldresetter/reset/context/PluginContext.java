package com.gartarix.resourceworldresetter.reset.context;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base plugin capability context for reset collaborators.
 *
 * <p>Backed by a {@link JavaPlugin} instance.</p>
 */
public interface PluginContext {

    /**
     * @return owning plugin instance
     */
    JavaPlugin getPlugin();

    /**
     * @return plugin logger
     */
    default Logger getLogger() {
        // Every default method forwards to getPlugin(), so implementers supply only that one
        // method.
        return getPlugin().getLogger();
    }

    /**
     * @return Bukkit server facade
     */
    default Server getServer() {
        return getPlugin().getServer();
    }

    /**
     * @return plugin data folder
     */
    default File getDataFolder() {
        return getPlugin().getDataFolder();
    }

    /**
     * @return true if the plugin is enabled
     */
    default boolean isEnabled() {
        return getPlugin().isEnabled();
    }

    /**
     * @return active plugin config
     */
    default FileConfiguration getConfig() {
        return getPlugin().getConfig();
    }

    /**
     * Saves the default config resource if absent.
     */
    default void saveDefaultConfig() {
        // Bukkit copies config.yml out of the plugin jar only when the file is missing. An
        // existing file is never overwritten.
        getPlugin().saveDefaultConfig();
    }

    /**
     * Reloads config from disk.
     */
    default void reloadConfig() {
        // Replaces the in-memory config with the file contents. Unsaved changes made through
        // getConfig() are lost.
        getPlugin().reloadConfig();
    }

    /**
     * Persists in-memory config changes to disk.
     */
    default void saveConfig() {
        // Writes the in-memory config over the file on disk.
        getPlugin().saveConfig();
    }

    /**
     * @return plugin descriptor
     */
    default PluginDescriptionFile getDescription() {
        return getPlugin().getDescription();
    }
}
