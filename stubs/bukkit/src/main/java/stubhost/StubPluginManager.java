// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins; registers listeners and calls events; knows declared permissions. */
public class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StubPluginManager(StubServer server) { this.server = server; }

    /** Instantiates the main class from the loader, initialises the plug-in and calls onLoad. */
    void load(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(new File(server.getWorldContainer(), "plugins"), description.getName()), loader);
        server.attachLogger(plugin);
        plugins.put(description.getName(), plugin);
        plugin.onLoad();
    }

    void enableAll() {
        // Plug-ins are enabled in load order only; unlike Bukkit, depend, softdepend and
        // loadbefore are not read, so nothing is reordered and a plug-in with a missing dependency
        // is not refused.
        for (Plugin plugin : getPlugins()) {
            JavaPlugin javaPlugin = (JavaPlugin) plugin;
            for (Permission permission : plugin.getDescription().getPermissions()) {
                permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
            }
            server.registerCommands(javaPlugin);
            try {
                // Unlike Bukkit's plug-in loader, no PluginEnableEvent follows a successful
                // enable, and disablePlugin fires no PluginDisableEvent.
                javaPlugin.setEnabled(true);
                server.print("Enabled " + plugin.getDescription().getFullName());
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
                disablePlugin(plugin);
            }
        }
    }

    void disableAll() {
        List<Plugin> all = Arrays.asList(getPlugins());
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
    }

    Permission permission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    /** Registers every @EventHandler method taking one event, in the HandlerList of that event type. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws IllegalPluginAccessException when a disabled plug-in
        // registers listeners, the plug-in's state is not checked.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
            + ". Static getHandlerList method required!");
    }

    /** Calls the enabled plug-ins' handlers in priority order; a handler's exception is logged. */
    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, nothing checks that a synchronous event is called on the main thread or
        // an asynchronous one off it, so handlers run on whichever thread calls.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + registration.getPlugin().getDescription().getFullName(), t.getCause() != null ? t.getCause() : t);
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values()).toArray(new Plugin[0]);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Calls onDisable, cancels the plug-in's tasks and unregisters its listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        server.scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
