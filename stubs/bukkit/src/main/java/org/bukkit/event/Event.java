// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

/** Something that happened, passed to the listeners of its {@link HandlerList}. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }
}
