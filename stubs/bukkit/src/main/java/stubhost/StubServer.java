// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.JarFile;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** The in-process server: worlds under a folder, players, plug-ins, scheduler, commands; it keeps all it prints. */
public class StubServer implements Server {
    private final File folder;
    private final Map<String, StubWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<StubPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final long[] tickTimes = new long[20 * 60 * 15];
    private int tickCount;
    private long asyncWait;
    private final Logger logger = Logger.getLogger("Bukkit");
    final StubScheduler scheduler = new StubScheduler();
    final StubPluginManager pluginManager = new StubPluginManager(this);
    private final StubConsole console = new StubConsole(this);
    private final StubWorld mainWorld;

    private StubServer(File folder) {
        this.folder = folder;
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new LineHandler(""));
        Bukkit.setServer(this);
        mainWorld = (StubWorld) createWorld(new WorldCreator("world"));
    }

    /** Starts with the plug-in whose plugin.yml is on the context class loader; no tick thread. */
    public static StubServer startForTests(File folder) {
        StubServer server = new StubServer(folder);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            server.pluginManager.load(new PluginDescriptionFile(Objects.requireNonNull(in, "plugin.yml")), loader);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        server.pluginManager.enableAll();
        return server;
    }

    /** Starts with every jar of the folder's plugins/. */
    public static StubServer startWithJars(File folder) {
        StubServer server = new StubServer(folder);
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                server.pluginManager.load(new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml"))),
                    new URLClassLoader(new URL[] {jar.toURI().toURL()}, StubServer.class.getClassLoader()));
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        server.pluginManager.enableAll();
        return server;
    }

    /** Disables the plug-ins, cancels their tasks, saves the worlds and clears Bukkit's server. */
    public void stop() {
        scheduler.awaitAsync();
        pluginManager.disableAll();
        scheduler.cancelAll();
        scheduler.awaitAsync();
        scheduler.shutdown();
        getWorlds().forEach(World::save);
        Bukkit.setServer(null);
    }

    public void tick() { tick(1); }

    /** Runs n ticks; before each one, waits for the async tasks in flight (a wait that is not counted as lag). */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            long start = System.nanoTime();
            scheduler.awaitAsync();
            synchronized (tickTimes) {
                asyncWait += System.nanoTime() - start;
            }
            tickOnce();
        }
    }

    void tickOnce() {
        synchronized (tickTimes) {
            tickTimes[tickCount++ % tickTimes.length] = System.nanoTime() - asyncWait;
        }
        scheduler.tick();
    }

    public long getCurrentTick() { return scheduler.currentTick(); }

    /** Paper's 1, 5 and 15 minute averages of the ticks really run per second, capped at 20. */
    public double[] getTPS() {
        double[] tps = {20, 20, 20};
        synchronized (tickTimes) {
            int stored = Math.min(tickCount, tickTimes.length);
            long last = stored == 0 ? 0 : tickTimes[(tickCount - 1) % tickTimes.length];
            for (int i = 0; i < 3 && stored > 0; i++) {
                long windowStart = last - new long[] {1, 5, 15}[i] * 60_000_000_000L;
                int count = 0;
                long earliest = last;
                while (count < stored && tickTimes[(tickCount - 1 - count) % tickTimes.length] >= windowStart) {
                    earliest = tickTimes[(tickCount - 1 - count++) % tickTimes.length];
                }
                tps[i] = Math.min(20.0, count / ((last - Math.max(windowStart, earliest - 50_000_000L)) / 1e9));
            }
        }
        return tps;
    }

    /** Runs one console line, as typed in the console host, on the calling thread. */
    public void runLine(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            StubPlayer p = a[0].matches("quit|as|click|tp|move|respawn") ? player(a[1]) : null;
            World w = a[0].matches("tp|setblock") ? world(a[a[0].equals("tp") ? 2 : 1]) : null;
            switch (a[0]) {
                case "" -> { }
                case "join" -> join(a[1]);
                case "op", "deop" -> {
                    setOp(a[1], a[0].equals("op"));
                    print("Made " + a[1] + (a[0].equals("op") ? " a server operator" : " no longer a server operator"));
                }
                case "quit" -> quit(p);
                case "as" -> {
                    if (p != null) {
                        dispatchCommand(p, withoutSlash(line.trim().split("\\s+", 3)[2]));
                    }
                }
                case "click" -> {
                    if (p != null) {
                        p.click(Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT);
                    }
                }
                case "tp" -> {
                    if (p != null && w != null) {
                        Location to = p.getLocation();
                        to.setWorld(w);
                        p.teleport(at(to, a, 3));
                    }
                }
                case "move" -> {
                    if (p != null) {
                        p.move(at(p.getLocation(), a, 2));
                    }
                }
                case "respawn" -> {
                    if (p != null) {
                        p.respawn();
                    }
                }
                case "setblock" -> {
                    Material type = Material.matchMaterial(a[5]);
                    if (type == null) {
                        print("Unknown material " + a[5]);
                    } else if (w != null) {
                        w.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])).setType(type);
                    }
                }
                case "tick" -> tick(a.length > 1 ? Long.parseLong(a[1]) : 1);
                case "stop" -> stop();
                default -> dispatchCommand(console, withoutSlash(line.trim()));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Cannot read line: " + line);
        }
    }

    private static Location at(Location location, String[] a, int from) {
        location.setX(Double.parseDouble(a[from]));
        location.setY(Double.parseDouble(a[from + 1]));
        location.setZ(Double.parseDouble(a[from + 2]));
        return location;
    }

    private static String withoutSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private StubPlayer player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print("No player " + name);
        }
        return (StubPlayer) player;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) {
            print("No world " + name);
        }
        return world;
    }

    private void join(String name) {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        StubPlayer player = new StubPlayer(this, name, mainWorld.getSpawnLocation());
        players.add(player);
        // Unlike a real server, no AsyncPlayerPreLoginEvent or PlayerLoginEvent comes first, so a
        // listener cannot refuse the join.
        pluginManager.callEvent(new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game"));
        // A fixed line is printed whatever join message listeners set; a real server sends the
        // event's join message to players, and nothing when it is null.
        print(name + " joined the game");
    }

    private void quit(StubPlayer player) {
        if (player != null) {
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game"));
            players.remove(player);
            player.online = false;
            // As with joining, the quit message from the event is ignored here, while a real
            // server broadcasts it unless it is null.
            print(player.getName() + " left the game");
        }
    }

    /** Prints a line, colour codes stripped, and keeps it for {@link #output()}. */
    public void print(String line) {
        String text = ChatColor.stripColor(line);
        synchronized (out) {
            System.out.println(text);
            out.add(text);
        }
    }

    public List<String> output() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    public void clearOutput() { out.clear(); }

    void attachLogger(JavaPlugin plugin) { plugin.getLogger().addHandler(new LineHandler("[" + plugin.getName() + "] ")); }

    void registerCommands(JavaPlugin plugin) {
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            String name = command.getName().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, (PluginCommand) command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name, (PluginCommand) command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), (PluginCommand) command));
            print("Registered command /" + name + " for " + plugin.getName());
        }
    }

    /** An op has every permission; others what the plug-ins' plugin.yml declare by default. */
    boolean hasPermission(boolean op, String name) {
        Permission permission = pluginManager.permission(name);
        // An op gets every permission here; in Bukkit an op is refused a permission declared with
        // default false or not op, and an undeclared permission defaults to op only.
        return op || permission != null && permission.getDefault().getValue(false);
    }

    boolean isPermissionSet(boolean op, String name) {
        Permission permission = pluginManager.permission(name);
        return permission != null && permission.getDefault().getValue(op);
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    void setOp(String name, boolean op) {
        ops.remove(name.toLowerCase(Locale.ROOT));
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /** Loads the world folder of that name (keeping its seed), or makes a new one with level.dat and region/. */
    @Override
    public World createWorld(WorldCreator creator) {
        // Unlike CraftBukkit, no WorldInitEvent or WorldLoadEvent is fired for a newly made world.
        return worlds.computeIfAbsent(creator.name().toLowerCase(Locale.ROOT),
            key -> new StubWorld(this, new File(folder, creator.name()), creator.seed()));
    }

    /** Refuses the main world and a world with players in it. */
    @Override
    public boolean unloadWorld(World world, boolean save) {
        if (world == null || world == mainWorld || !world.getPlayers().isEmpty() || getWorld(world.getName()) != world) {
            return false;
        }
        if (save) {
            world.save();
        }
        // No WorldUnloadEvent is fired, so a listener cannot stop the unload as it can on a real
        // server.
        worlds.remove(world.getName().toLowerCase(Locale.ROOT));
        ((StubWorld) world).unloadAll();
        return true;
    }

    @Override public File getWorldContainer() { return folder; }
    @Override public StubScheduler getScheduler() { return scheduler; }
    @Override public StubPluginManager getPluginManager() { return pluginManager; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public int broadcastMessage(String message) {
        // Unlike a real server, no BroadcastMessageEvent is fired and every online player receives
        // the message, with no check of the bukkit.broadcast.user permission.
        print("[Broadcast] " + message);
        players.forEach(player -> player.sendMessage(message));
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted here; Bukkit's server rejects a size that is not a multiple of 9
        // from 9 to 54 with IllegalArgumentException.
        return new StubInventory(owner, size, title);
    }

    @Override public boolean getOnlineMode() { return false; }
    @Override public String getVersion() { return "standin-1.0 (MC: 1.21.1)"; }
    @Override public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    @Override public String getName() { return "StandIn"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs a command line (no slash); an unknown command sends "Unknown command" to the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        String label = args[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException | Error e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                + command.getPlugin().getDescription().getFullName(), e);
            return false;
        }
    }

    /** Prints each record as "[LEVEL] prefix message", then the throwable's first line if any. */
    private final class LineHandler extends Handler {
        private final String prefix;

        LineHandler(String prefix) { this.prefix = prefix; }

        @Override
        public void publish(LogRecord record) {
            print("[" + record.getLevel().getName() + "] " + prefix + new SimpleFormatter().formatMessage(record));
            if (record.getThrown() != null) {
                print("  " + record.getThrown());
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    }
}
