// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer {
}
