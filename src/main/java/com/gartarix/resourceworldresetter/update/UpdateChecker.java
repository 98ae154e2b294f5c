package com.gartarix.resourceworldresetter.update;

import com.gartarix.resourceworldresetter.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the address in config.yml's {@code update-check.url} for the newest version as plain text
 * and logs whether this one is current. The request runs off the main thread; any failure is a
 * warning and never stops the plugin.
 */
public class UpdateChecker {
    /**
     * Connect and read timeouts, so an address that does not answer ends the check quickly.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * The leading digits of one version part, so "0-SNAPSHOT" reads as 0.
     */
    private static final Pattern LEADING_NUMBER = Pattern.compile("^(\\d+)");

    private final JavaPlugin plugin;

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts the check on an async task. An empty address turns the check off, and the log says so.
     */
    public void checkForUpdatesAsync() {
        String address = plugin.getConfig().getString("update-check.url", "");
        if (address.isBlank()) {
            LogUtil.log(plugin.getLogger(), "Update check is off (update-check.url is empty)", Level.INFO);
            return;
        }

        String currentVersion = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> checkForUpdates(address.trim(), currentVersion));
    }

    private void checkForUpdates(String address, String currentVersion) {
        try {
            String latestVersion = fetchLatestVersion(address);
            if (compareVersions(latestVersion, currentVersion) > 0) {
                LogUtil.log(plugin.getLogger(),
                    "Update check: newer version available: " + latestVersion + " (current " + currentVersion + ")",
                    Level.INFO);
            } else {
                LogUtil.log(plugin.getLogger(),
                    "Update check: version " + currentVersion + " is up to date",
                    Level.INFO);
            }
        } catch (Exception e) {
            // Unreachable addresses, HTTP errors and answers that are not a version all end here.
            LogUtil.log(plugin.getLogger(), "Update check failed for " + address + ": " + e, Level.WARNING);
        }
    }

    private String fetchLatestVersion(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(address).toURL().openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP status " + status);
            }
            try (InputStream body = connection.getInputStream()) {
                String version = new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (version.isEmpty()) {
                    throw new IllegalStateException("empty answer");
                }
                return version;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Compares dot-separated versions part by part as numbers; a missing part counts as 0, so 1.2
     * equals 1.2.0.
     *
     * @return a positive number when the first version is newer, 0 when equal, negative when older
     * @throws IllegalArgumentException when a part does not start with a digit
     */
    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        int length = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < length; i++) {
            int firstNumber = i < firstParts.length ? versionPart(firstParts[i]) : 0;
            int secondNumber = i < secondParts.length ? versionPart(secondParts[i]) : 0;
            if (firstNumber != secondNumber) {
                return Integer.compare(firstNumber, secondNumber);
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        Matcher matcher = LEADING_NUMBER.matcher(part.trim());
        if (!matcher.find()) {
            throw new IllegalArgumentException("not a version: '" + part + "'");
        }
        return Integer.parseInt(matcher.group(1));
    }
}
