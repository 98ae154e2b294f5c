// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import org.bukkit.*;
import org.bukkit.block.Block;

/** A block position; its type is read from and written to the world's chunk. */
public class StubBlock implements Block {
    private final StubWorld world;
    private final int x;
    private final int y;
    private final int z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    @Override public boolean isEmpty() { return getType().isAir(); }

    /** Nothing to collide with: not solid, and not a campfire. */
    @Override public boolean isPassable() { return !getType().isSolid() && !getType().name().endsWith("CAMPFIRE"); }

    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
}
