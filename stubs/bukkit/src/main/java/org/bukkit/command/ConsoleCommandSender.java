// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
