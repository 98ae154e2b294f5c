// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.io.File;
import java.util.*;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A loaded world, stored in its own folder of the world container. */
public interface World {
    String getName();
    UUID getUID();
    File getWorldFolder();
    List<Player> getPlayers();
    long getSeed();
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    void save();
    boolean isAutoSave();
    void setAutoSave(boolean value);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    boolean isChunkGenerated(int x, int z);
    boolean unloadChunk(int x, int z, boolean save);
    Chunk[] getLoadedChunks();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
}
