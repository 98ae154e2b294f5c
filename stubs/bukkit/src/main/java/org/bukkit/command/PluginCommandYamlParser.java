// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

/** Builds the {@link PluginCommand}s a plug-in declares in its plugin.yml. */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        // Unlike Bukkit's parser, this one does not skip command names that contain ':' and never
        // reads a permission-message entry.
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> data = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (data.get("description") != null) {
                command.description = data.get("description").toString();
            }
            if (data.get("usage") != null) {
                command.usageMessage = data.get("usage").toString();
            }
            Object aliases = data.get("aliases");
            if (aliases instanceof List) {
                for (Object alias : (List<?>) aliases) {
                    command.aliases.add(alias.toString());
                }
            } else if (aliases != null) {
                command.aliases.add(aliases.toString());
            }
            if (data.get("permission") != null) {
                command.permission = data.get("permission").toString();
            }
            commands.add(command);
        }
        return commands;
    }
}
