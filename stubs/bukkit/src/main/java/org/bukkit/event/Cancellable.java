// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

/** An event whose action can be cancelled. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
