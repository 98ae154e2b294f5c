// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

/** A 16x16 column of blocks. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
}
