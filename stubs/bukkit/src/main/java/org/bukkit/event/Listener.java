// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

/** Marks a class holding {@link EventHandler} methods. */
public interface Listener {
}
