// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.command;

/** Both a {@link CommandExecutor} and a {@link TabCompleter}. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
