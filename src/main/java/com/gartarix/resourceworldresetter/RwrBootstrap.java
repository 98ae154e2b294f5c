/*
 * Builds the plugin's runtime on enable and tears it down on disable. createAndEnable prepares and
 * migrates config.yml, builds the config and message managers, wraps them in a ConfigService,
 * constructs RwrPluginCore around it and loads config before calling enable. enable reads that
 * loaded config to register listeners and the rwr command, prepare the resource world and start
 * reset scheduling. disable stops auto-resume and scheduled tasks, saving reset state first while
 * a reset is still running.
 */
package com.gartarix.resourceworldresetter;

import com.gartarix.resourceworldresetter.command.RwrCommand;
import com.gartarix.resourceworldresetter.gui.AdminGUIListener;
import com.gartarix.resourceworldresetter.gui.TeleportGUIListener;
import com.gartarix.resourceworldresetter.service.ConfigService;
import com.gartarix.resourceworldresetter.teleport.listener.PlayerSafetyListener;
import com.gartarix.resourceworldresetter.util.LogUtil;

import java.io.File;
import java.util.logging.Level;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates services, wires commands/listeners (see {@link #enable(RwrPluginCore)}), and disables them.
 */
final class RwrBootstrap {
	private RwrBootstrap() {}

	/** Saves default config, migrates, constructs services, then {@link #enable(RwrPluginCore)}. */
	static RwrPluginCore createAndEnable(JavaPlugin plugin) {
		// Writes the bundled config.yml only when none exists yet, so the migration below always
		// has a file on disk to inspect.
		plugin.saveDefaultConfig();
		LogUtil.init(plugin);
		// Any migration failure is logged and swallowed, so startup continues with whatever config
		// is currently on disk.
		try {
			com.gartarix.resourceworldresetter.config.ConfigMigration migration = new com.gartarix.resourceworldresetter.config.ConfigMigration(
					plugin.getLogger(), new File(plugin.getDataFolder(), "config.yml"));
			if (migration.migrateIfNeeded()) {
				// Reloads only when the migration reports a change, so the plugin's cached
				// configuration matches the rewritten file.
				plugin.reloadConfig();
			}
		} catch (Exception e) {
			LogUtil.log(plugin.getLogger(), "Error during config migration: " + e.getMessage(), Level.SEVERE);
			e.printStackTrace();
		}
		com.gartarix.resourceworldresetter.config.ConfigManager configManager =
				new com.gartarix.resourceworldresetter.config.ConfigManager(plugin);
		com.gartarix.resourceworldresetter.util.MessageManager messages =
				new com.gartarix.resourceworldresetter.util.MessageManager(plugin);
		messages.reload();

		ConfigService configService = new ConfigService(plugin, configManager, messages);
		// The core constructor builds the remaining services from this ConfigService; loadConfig
		// then runs before enable, whose metrics flag and world name come from that loaded config.
		RwrPluginCore core = new RwrPluginCore(plugin, configService);
		core.loadConfig();
		enable(core);
		return core;
	}

	/**
	 * bStats, listeners, command, resource world init, scheduling, incomplete-reset check, update check, banner.
	 */
	static void enable(RwrPluginCore core) {
		JavaPlugin plugin = core.getPlugin();
		ConfigService configService = core.getConfigService();

		// With metrics off, no Metrics object is created and only a log line is written.
		if (configService.getMetricsEnabled()) {
			int pluginId = 31502;
			new Metrics(plugin, pluginId);
			LogUtil.log(core.getLogger(), "bStats metrics enabled by configuration", Level.INFO);
		} else {
			LogUtil.log(core.getLogger(), "bStats metrics disabled by configuration", Level.INFO);
		}

		// The listeners take services and GUIs from the core, so the core must be fully
		// constructed before this point.
		plugin.getServer().getPluginManager().registerEvents(
				new AdminGUIListener(core, core.getGuiService().getAdminGUI()), plugin);
		plugin.getServer().getPluginManager().registerEvents(
				new TeleportGUIListener(core, core.getTeleportGUI(), core.getTeleportService()), plugin);
		plugin.getServer().getPluginManager().registerEvents(
				new PlayerSafetyListener(core.getPlugin(), core.getTeleportService()), plugin);

		RwrCommand rwrCommand = new RwrCommand(core);
		// Bukkit returns null from getCommand when plugin.yml does not declare the command; the
		// plugin then runs without /rwr and logs at SEVERE.
		if (plugin.getCommand("rwr") != null) {
			plugin.getCommand("rwr").setExecutor(rwrCommand);
			plugin.getCommand("rwr").setTabCompleter(rwrCommand);
		} else {
			LogUtil.log(core.getLogger(),
					"Command 'rwr' was not registered in plugin.yml", Level.SEVERE);
		}

		// An empty world name means no world is chosen yet; world creation is skipped, but
		// scheduling and the incomplete-reset check below still run.
		if (core.getWorldName().isEmpty()) {
			LogUtil.log(core.getLogger(),
					"No resource world configured. Use /rwr gui in-game to select a world.", Level.INFO);
		} else {
			core.getTeleportService().ensureResourceWorldExists();
		}
		core.getResetService().scheduleDailyReset();
		core.getResetService().checkAndHandleIncompleteReset();
		core.getUpdateChecker().checkForUpdatesAsync();
		LogUtil.log(core.getLogger(),
				"ResourcesWorldResetter v" + core.getDescription().getVersion() + " enabled successfully!", Level.INFO);
	}

	/** Cancels tasks, persists state as needed, and logs shutdown. Called from {@link RwrPluginCore#disable()}. */
	static void disable(RwrPluginCore core) {
		if (core.getResetService() != null) {
			core.getResetService().cancelAutoResumeTask();
			// State is saved only while a reset is running, and before the scheduled tasks are
			// cancelled.
			if (core.isResetInProgress()) {
				core.getResetService().saveResetState();
			}
			core.getResetService().cancelScheduledTasks();
		}
		LogUtil.log(core.getLogger(), "ResourceWorldResetter disabled.", Level.INFO);
	}
}
