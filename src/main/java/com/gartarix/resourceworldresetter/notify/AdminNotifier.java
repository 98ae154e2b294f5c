package com.gartarix.resourceworldresetter.notify;

import com.gartarix.resourceworldresetter.util.MessageManager;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Notifies online admins (players with the configured admin permission) of events, typically
 * using a {@link MessageManager} message.
 */
public final class AdminNotifier {

    public static final String DEFAULT_ADMIN_PERMISSION = "resourceworldresetter.admin";

    private final MessageManager messages;
    private final String adminPermission;
    private final Predicate<Player> onlineFilter;

    /**
     * A notifier that targets online players with the default admin permission.
     */
    public AdminNotifier(MessageManager messages) {
        this(messages, DEFAULT_ADMIN_PERMISSION, OfflinePlayer::isOnline);
    }

    /**
     * A notifier that targets online players with the given admin permission.
     */
    public AdminNotifier(MessageManager messages, String adminPermission) {
        this(messages, adminPermission, OfflinePlayer::isOnline);
    }

    /**
     * A notifier that targets players with the configured admin permission.
     *
     * @param messages message manager
     * @param adminPermission permission that admins have; null or blank falls back to "resourceworldresetter.admin"
     * @param onlineFilter extra filter applied to each player; null accepts every player
     */
    public AdminNotifier(MessageManager messages, String adminPermission, Predicate<Player> onlineFilter) {
        // Failing here surfaces a missing manager at construction rather than on the first send.
        this.messages = Objects.requireNonNull(messages, "messages");
        // Whitespace-only values such as "  " count as blank and also fall back to the default.
        this.adminPermission = (adminPermission == null || adminPermission.isBlank())
                ? DEFAULT_ADMIN_PERMISSION
                : adminPermission;
        // A null filter becomes accept-all, so only the permission check decides who is notified.
        this.onlineFilter = onlineFilter == null ? player -> true : onlineFilter;
    }

    /**
     * Sends a configured message path to all online admins.
     */
    public void send(String messagePath) {
        send(messagePath, Collections.emptyMap());
    }

    /**
     * Sends a configured message path to all online admins. A null placeholder map is treated as empty.
     */
    public void send(String messagePath, Map<String, String> placeholders) {
        // A null map becomes an immutable empty map, so the message manager never receives null
        // placeholders.
        Map<String, String> safePlaceholders = (placeholders == null) ? Collections.emptyMap() : placeholders;

        for (Player admin : Bukkit.getOnlinePlayers()) {
            // The filter is tested before the permission, so players it rejects are never checked
            // for the permission.
            if (!onlineFilter.test(admin) || !admin.hasPermission(adminPermission)) continue;
            messages.send(admin, messagePath, safePlaceholders);
        }
    }

    /**
     * Sends a raw message string to all online admins. Null or empty messages are ignored.
     */
    public void sendRaw(String message) {
        // Only null and "" are skipped; a whitespace-only message such as " " is still sent.
        if (message == null || message.isEmpty()) return;

        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!onlineFilter.test(admin) || !admin.hasPermission(adminPermission)) continue;
            admin.sendMessage(message);
        }
    }
}
