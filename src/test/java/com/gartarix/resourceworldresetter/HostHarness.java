package com.gartarix.resourceworldresetter;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stubhost.StubServer;

/**
 * Starts the server stand-in in a temporary folder, with the plug-in loaded from the plugin.yml on
 * the test class path, and stops it after each test. Ticks run only when a test asks for them.
 */
public abstract class HostHarness {
    @TempDir
    protected File folder;
    protected StubServer server;

    /**
     * Writes the given config.yml (it may be partial: the jar's config.yml supplies the rest; null
     * keeps the default) and turns bStats' own switch off, then starts the host.
     */
    protected StubServer start(String configYaml) throws IOException {
        File dataFolder = dataFolder();
        dataFolder.mkdirs();
        if (configYaml != null) {
            Files.writeString(new File(dataFolder, "config.yml").toPath(), configYaml);
        }
        File bStats = new File(folder, "plugins/bStats");
        bStats.mkdirs();
        Files.writeString(new File(bStats, "config.yml").toPath(), "enabled: false\n");
        server = StubServer.startForTests(folder);
        return server;
    }

    protected File dataFolder() {
        return new File(folder, "plugins/ResourceWorldResetter");
    }

    @AfterEach
    void stopHost() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines as typed in the console host, e.g. "join Steve" or "as Steve rwr tp". */
    protected void line(String... lines) {
        for (String text : lines) {
            server.runLine(text);
        }
    }

    protected boolean printed(String fragment) {
        return server.output().stream().anyMatch(text -> text.contains(fragment));
    }

    /** Runs ticks until a printed line contains the fragment; fails after maxTicks. */
    protected void tickUntil(String fragment, long maxTicks) {
        for (long tick = 0; tick < maxTicks; tick++) {
            if (printed(fragment)) {
                return;
            }
            server.tick();
        }
        if (!printed(fragment)) {
            fail("'" + fragment + "' not printed within " + maxTicks + " ticks; output:\n"
                    + String.join("\n", server.output()));
        }
    }
}
