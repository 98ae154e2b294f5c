package com.gartarix.resourceworldresetter.reset.preflight;

import com.gartarix.resourceworldresetter.util.LogUtil;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * Reads the server's recent TPS. Paper offers {@code getTPS()} on its server, Spigot's API does
 * not, so the method is looked up by reflection and 20.0 stands in where it is missing.
 */
public final class ServerTpsProbe {

    /**
     * 20.0 is the full Minecraft tick rate, used whenever the real figure cannot be read.
     */
    private static final double FULL_TPS = 20.0;

    /**
     * Set by the first failed read, so the reason is logged once and not on every check.
     */
    private static final AtomicBoolean UNAVAILABLE_LOGGED = new AtomicBoolean(false);

    private ServerTpsProbe() {
        // Static helper only
    }

    /**
     * Returns the server's 1-minute TPS average capped at 20, or 20.0 when the server does not
     * offer it.
     *
     * @param logger logger for the one-time note on why TPS could not be read
     * @return recent TPS
     */
    public static double readTps(Logger logger) {
        try {
            Server server = Bukkit.getServer();
            Method getTps = server.getClass().getMethod("getTPS");
            Object result = getTps.invoke(server);
            // Paper answers {1m, 5m, 15m}; only the first value is used. It can read slightly
            // above 20, so it is capped.
            if (result instanceof double[] tps && tps.length > 0) {
                return Math.min(FULL_TPS, tps[0]);
            }
            logUnavailable(logger, "getTPS() gave no values");
        } catch (NoSuchMethodException e) {
            logUnavailable(logger, "the server has no getTPS() (not a Paper server)");
        } catch (Exception e) {
            logUnavailable(logger, "getTPS() failed: " + e);
        }
        return FULL_TPS;
    }

    private static void logUnavailable(Logger logger, String reason) {
        if (UNAVAILABLE_LOGGED.compareAndSet(false, true)) {
            LogUtil.log(logger, "Server TPS cannot be read (" + reason + "); TPS checks assume " + FULL_TPS, Level.WARNING);
        }
    }
}
