// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.plugin;

import org.bukkit.event.*;

/** Loaded plug-ins and event dispatch. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    void disablePlugin(Plugin plugin);
}
