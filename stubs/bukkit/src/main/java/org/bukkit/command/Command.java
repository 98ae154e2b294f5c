// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.command;

import java.util.*;

/** A command, with its plugin.yml description, usage, aliases and permission. */
public abstract class Command {
    private final String name;
    protected String description = "";
    protected String usageMessage;
    List<String> aliases = new ArrayList<>();
    String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer: no suggestions. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }
}
