// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.util.UUID;

/** A player known to the server, online or not. */
public interface OfflinePlayer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
}
