// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

/** Something that happened, passed to the listeners of its {@link HandlerList}. */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
}
