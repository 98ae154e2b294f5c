// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.command.CommandSender;

/** Something in a world. */
public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    UUID getUniqueId();
    float getFallDistance();
    void setFallDistance(float distance);
}
