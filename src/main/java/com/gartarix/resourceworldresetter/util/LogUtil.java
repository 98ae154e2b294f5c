package com.gartarix.resourceworldresetter.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's logging. Records go to the logger the caller passes; the plug-in's own logger,
 * set by init, takes a record whose caller has none.
 */
public final class LogUtil {
    private static Logger pluginLogger;

    private LogUtil() {
    }

    public static void init(JavaPlugin plugin) {
        pluginLogger = plugin.getLogger();
    }

    public static void log(Logger logger, String message, Level level) {
        Logger target = logger != null ? logger : pluginLogger;
        // Before init and without a logger there is nowhere to write, so the record is dropped.
        if (target != null) {
            target.log(level, message);
        }
    }
}
