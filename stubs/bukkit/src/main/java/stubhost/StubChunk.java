// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.util.*;
import org.bukkit.*;

/** A chunk of a {@link StubWorld}: flat ground plus the blocks set by hand (keyed by StubWorld.local). */
public class StubChunk implements Chunk {
    private final StubWorld world;
    private final int x;
    private final int z;
    final Map<Integer, Material> blocks = new HashMap<>();

    StubChunk(StubWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public boolean isLoaded() { return world.isLoaded(this); }
}
