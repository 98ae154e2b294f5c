/*
 * Starts the plugin with metrics off and then on and checks the bStats config file it writes. It
 * also points the update check at a local JDK HttpServer that answers first with a newer version
 * and then with the same one, and finally at a closed port. The HTTP server outlives two plugin
 * starts; between them the answer is changed through a one-element array that the handler reads.
 */
package com.gartarix.resourceworldresetter.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.gartarix.resourceworldresetter.HostHarness;
import com.sun.net.httpserver.HttpServer;

class MetricsAndUpdateTest extends HostHarness {

    @Test
    void metricsOffAndOn() throws Exception {
        // The bStats file sits in its own folder under plugins, not in the plugin's data folder.
        File bStatsConfig = new File(folder, "plugins/bStats/config.yml");
        start("metrics: false\n");
        assertTrue(printed("bStats metrics disabled by configuration"));
        // With metrics off the file holds nothing but "enabled: false".
        assertEquals("enabled: false\n", Files.readString(bStatsConfig.toPath()));
        server.stop();

        start("metrics: true\n");
        assertTrue(printed("bStats metrics enabled by configuration"));
        YamlConfiguration bStats = YamlConfiguration.loadConfiguration(bStatsConfig);
        // After the second start a serverUuid is present, while "enabled" in the file still reads
        // false.
        assertTrue(bStats.isString("serverUuid"));
        assertFalse(bStats.getBoolean("enabled"));
    }

    @Test
    void updateCheckNewerSameAndUnreachable() throws Exception {
        // A one-element array, because the handler lambda can only capture an effectively final
        // local, yet the answer must change between starts.
        String[] answer = {"1.2.0"};
        // Port 0 lets the system pick a free port, which the URL below reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // The length is sent exactly, and the body is the bare version string.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/version";
            start("update-check:\n  url: " + url + "\n");
            // The running plugin is 1.0.0, so 1.2.0 counts as newer.
            tickUntil("Update check: newer version available: 1.2.0 (current 1.0.0)", 20);
            server.stop();

            answer[0] = "1.0.0";
            start("update-check:\n  url: " + url + "\n");
            tickUntil("Update check: version 1.0.0 is up to date", 20);
            server.stop();
        } finally {
            // The HTTP server is stopped at once, even if a check above fails.
            http.stop(0);
        }

        int closedPort;
        // Binds a free port and closes it again right away, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        start("update-check:\n  url: http://127.0.0.1:" + closedPort + "/version\n");
        tickUntil("[WARNING] [ResourceWorldResetter] Update check failed for http://127.0.0.1:" + closedPort, 20);
        // A failed check only logs a warning; the plugin stays enabled.
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("ResourceWorldResetter"));
    }
}
