package com.gartarix.resourceworldresetter.util;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Texts that players and the console read, from messages.yml in the data folder. Texts are read by
 * reload, which runs before the first text is asked for. text gives a text alone; send and
 * broadcast put the "prefix" text in front of it.
 */
public final class MessageManager {
    private static final String MESSAGES_FILE = "messages.yml";
    private static final String PREFIX_KEY = "prefix";

    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rereads messages.yml. The jar's copy is saved first when the data folder has none; an
     * existing file is never overwritten.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), MESSAGES_FILE);
        if (!file.exists()) {
            plugin.saveResource(MESSAGES_FILE, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String text(String key) {
        return text(key, Collections.emptyMap());
    }

    /**
     * The text of a key with its colour codes translated and each {name} replaced by the map's
     * value for name. A key that messages.yml lacks is logged and the key itself is returned.
     */
    public String text(String key, Map<String, String> placeholders) {
        String raw = messages.getString(key);
        if (raw == null) {
            LogUtil.log(plugin.getLogger(), "Missing message '" + key + "' in " + MESSAGES_FILE, Level.WARNING);
            return key;
        }
        // Colours are translated before the placeholders are filled, so an '&' in a value such as
        // a reason or a world name is shown as it is.
        String result = ChatColor.translateAlternateColorCodes('&', raw);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            result = result.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return result;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(text(PREFIX_KEY) + text(key, placeholders));
    }

    public void broadcast(String key) {
        broadcast(key, Collections.emptyMap());
    }

    /**
     * Sends the text to every online player and the console.
     */
    public void broadcast(String key, Map<String, String> placeholders) {
        Bukkit.broadcastMessage(text(PREFIX_KEY) + text(key, placeholders));
    }
}
