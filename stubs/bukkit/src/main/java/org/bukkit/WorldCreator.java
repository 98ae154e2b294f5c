// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit;

import java.util.Random;

/** Options for creating or loading a world. */
public class WorldCreator {
    private final String name;
    private long seed = new Random().nextLong();

    public WorldCreator(String name) { this.name = name; }
    public String name() { return name; }
    public long seed() { return seed; }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public World createWorld() { return Bukkit.createWorld(this); }
}
