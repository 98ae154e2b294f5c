// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.block;

import org.bukkit.*;

/** One block position of a world. */
public interface Block {
    Material getType();
    void setType(Material type);
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    boolean isLiquid();
    boolean isEmpty();
    boolean isPassable();
    Block getRelative(int modX, int modY, int modZ);
}
