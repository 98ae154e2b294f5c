// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * A flat world in its folder: level.dat (seed, uid, spawn) and region/r.X.Z.mca files, which here are text listing
 * the generated chunks ("chunk cx cz") and their saved hand-set blocks ("block x y z TYPE").
 */
public class StubWorld implements World {
    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    private final StubServer server;
    private final File folder;
    private final long seed;
    private final UUID uid;
    private int spawnX;
    private int spawnY;
    private int spawnZ;
    private boolean autoSave = true;
    private final Map<Long, StubChunk> loaded = new ConcurrentHashMap<>();

    StubWorld(StubServer server, File folder, long seed) {
        this.server = server;
        this.folder = folder;
        Properties level = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(folder, "level.dat").toPath())) {
            level.load(reader);
        } catch (NoSuchFileException e) {
            // A new world.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.seed = Long.parseLong(level.getProperty("seed", Long.toString(seed)));
        uid = UUID.fromString(level.getProperty("uid", UUID.randomUUID().toString()));
        spawnX = Integer.parseInt(level.getProperty("spawnX", "0"));
        spawnY = Integer.parseInt(level.getProperty("spawnY", "64"));
        spawnZ = Integer.parseInt(level.getProperty("spawnZ", "0"));
        new File(folder, "region").mkdirs();
        writeLevel();
    }

    private void writeLevel() {
        write(new File(folder, "level.dat"), "seed=" + seed + "\nuid=" + uid + "\nspawnX=" + spawnX + "\nspawnY=" + spawnY
            + "\nspawnZ=" + spawnZ + "\n", StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void write(File file, String text, StandardOpenOption mode) {
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    /** A block's key within its chunk. */
    static int local(int x, int y, int z) { return ((y - MIN_Y) << 8) | ((x & 15) << 4) | (z & 15); }

    /** The untouched flat ground: bedrock, stone, dirt, grass, then air. */
    static Material ground(int y) {
        // The ground here depends only on y and never on the seed or on x and z, so every world
        // has the same flat layers, unlike a default Bukkit world, whose generator builds its
        // terrain from the world's seed.
        return y == MIN_Y ? Material.BEDROCK : y <= 60 ? Material.STONE : y <= 62 ? Material.DIRT
            : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    private File regionFile(int cx, int cz) {
        return new File(new File(folder, "region"), "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    }

    /** The chunks listed in the region file holding chunk (cx, cz), each with its saved blocks. */
    private Map<Long, Map<Integer, Material>> readRegion(int cx, int cz) {
        Map<Long, Map<Integer, Material>> chunks = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(regionFile(cx, cz).toPath())) {
                int[] n = Arrays.stream(line.split(" ")).skip(1).limit(3).mapToInt(Integer::parseInt).toArray();
                if (line.startsWith("chunk")) {
                    chunks.putIfAbsent(key(n[0], n[1]), new HashMap<>());
                } else {
                    chunks.computeIfAbsent(key(n[0] >> 4, n[2] >> 4), k -> new HashMap<>())
                        .put(local(n[0], n[1], n[2]), Material.valueOf(line.substring(line.lastIndexOf(' ') + 1)));
                }
            }
        } catch (NoSuchFileException e) {
            // No chunk generated there (yet, or any more).
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return chunks;
    }

    /** Writes the chunks into their region files, replacing what those held for them. */
    private synchronized void saveChunks(Collection<StubChunk> chunks) {
        Map<File, List<StubChunk>> byRegion = new LinkedHashMap<>();
        chunks.forEach(c -> byRegion.computeIfAbsent(regionFile(c.getX(), c.getZ()), f -> new ArrayList<>()).add(c));
        byRegion.forEach((file, group) -> {
            Map<Long, Map<Integer, Material>> region = readRegion(group.get(0).getX(), group.get(0).getZ());
            group.forEach(c -> region.put(key(c.getX(), c.getZ()), c.blocks));
            StringBuilder text = new StringBuilder();
            region.forEach((chunk, blocks) -> {
                int cx = (int) (chunk >> 32);
                int cz = (int) (long) chunk;
                text.append("chunk ").append(cx).append(' ').append(cz).append('\n');
                blocks.forEach((k, type) -> text.append("block ").append(cx * 16 + (k >> 4 & 15)).append(' ')
                    .append((k >> 8) + MIN_Y).append(' ').append(cz * 16 + (k & 15)).append(' ').append(type).append('\n'));
            });
            write(file, text.toString(), StandardOpenOption.TRUNCATE_EXISTING);
        });
    }

    /** The loaded chunk, else the one saved in its region file, else a newly generated one recorded there. */
    @Override
    public synchronized StubChunk getChunkAt(int cx, int cz) {
        StubChunk chunk = loaded.get(key(cx, cz));
        if (chunk == null) {
            chunk = new StubChunk(this, cx, cz);
            Map<Integer, Material> saved = readRegion(cx, cz).get(key(cx, cz));
            if (saved != null) {
                chunk.blocks.putAll(saved);
            } else {
                write(regionFile(cx, cz), "chunk " + cx + " " + cz + "\n", StandardOpenOption.APPEND);
            }
            loaded.put(key(cx, cz), chunk);
        }
        return chunk;
    }

    @Override public boolean isChunkLoaded(int cx, int cz) { return loaded.containsKey(key(cx, cz)); }

    @Override
    public synchronized boolean isChunkGenerated(int cx, int cz) {
        return isChunkLoaded(cx, cz) || readRegion(cx, cz).containsKey(key(cx, cz));
    }

    /** Refuses a chunk a player stands in. */
    @Override
    public synchronized boolean unloadChunk(int cx, int cz, boolean save) {
        StubChunk chunk = loaded.get(key(cx, cz));
        if (chunk != null && getPlayers().stream().anyMatch(p -> p.getLocation().getBlockX() >> 4 == cx
            && p.getLocation().getBlockZ() >> 4 == cz)) {
            return false;
        }
        if (chunk != null && save) {
            saveChunks(List.of(chunk));
        }
        loaded.remove(key(cx, cz));
        return true;
    }

    void unloadAll() { loaded.clear(); }
    boolean isLoaded(StubChunk chunk) { return loaded.get(key(chunk.getX(), chunk.getZ())) == chunk; }
    @Override public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }

    @Override
    public void save() {
        saveChunks(new ArrayList<>(loaded.values()));
        writeLevel();
    }

    Material typeAt(int x, int y, int z) {
        return y < MIN_Y || y >= MAX_Y ? Material.AIR : getChunkAt(x >> 4, z >> 4).blocks.getOrDefault(local(x, y, z), ground(y));
    }

    void setTypeAt(int x, int y, int z, Material type) {
        if (y >= MIN_Y && y < MAX_Y) {
            getChunkAt(x >> 4, z >> 4).blocks.put(local(x, y, z), type);
        }
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return new StubBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = MAX_Y - 1;
        while (y > MIN_Y && typeAt(x, y, z).isAir()) {
            y--;
        }
        return y;
    }

    @Override public String getName() { return folder.getName(); }
    @Override public UUID getUID() { return uid; }
    @Override public File getWorldFolder() { return folder; }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList());
    }

    @Override public long getSeed() { return seed; }
    @Override public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ); }

    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        return true;
    }

    @Override public boolean isAutoSave() { return autoSave; }
    @Override public void setAutoSave(boolean value) { autoSave = value; }
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getMaxHeight() { return MAX_Y; }
}
