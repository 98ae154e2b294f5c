// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.plugin.*;

/** The listeners of one event type, in priority order (then registration order). */
public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // Unlike Bukkit, which throws IllegalStateException for a listener already registered,
        // this stub adds it again, so its handler runs twice.
        listeners.add(listener);
        baked = null;
    }

    private synchronized void remove(Predicate<RegisteredListener> which) {
        listeners.removeIf(which);
        baked = null;
    }

    public void unregister(Listener listener) { remove(r -> r.getListener() == listener); }
    public void unregister(Plugin plugin) { remove(r -> r.getPlugin() == plugin); }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            baked = listeners.stream().sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
        }
        return baked;
    }

    public static void unregisterAll() {
        synchronized (ALL_LISTS) {
            ALL_LISTS.forEach(list -> list.remove(r -> true));
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            ALL_LISTS.forEach(list -> list.unregister(plugin));
        }
    }
}
