// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.plugin;

import org.bukkit.event.*;

/** Calls a listener's handler method for an event. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
