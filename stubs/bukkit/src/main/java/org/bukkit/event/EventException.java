// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

/** Wraps what a handler threw. */
public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
