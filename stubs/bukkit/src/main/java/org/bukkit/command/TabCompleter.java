// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.command;

import java.util.List;

/** Suggests command arguments. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
