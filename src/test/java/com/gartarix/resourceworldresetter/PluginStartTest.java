/*
 * Checks that the plug-in enables with a configured world, creating that world on disk and
 * scheduling a reset, and that it disables when the host stops.
 */
package com.gartarix.resourceworldresetter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class PluginStartTest extends HostHarness {

    @Test
    void startsThroughTheHostAndStops() throws Exception {
        start("world:\n  name: resources\n");

        assertTrue(printed("Registered command /rwr for ResourceWorldResetter"));
        assertTrue(printed("Created resource world: resources, Success: true"));
        assertTrue(new File(folder, "resources/level.dat").isFile());
        assertTrue(printed("Next reset scheduled at"));
        assertTrue(printed("Enabled ResourceWorldResetter v"));

        server.stop();
        assertTrue(printed("ResourceWorldResetter disabled."));
        // Cleared so that the harness's after-each stop does not stop the host a second time.
        server = null;
    }
}
