package com.gartarix.resourceworldresetter.config;

import com.gartarix.resourceworldresetter.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Moves a config.yml from before config-version, which holds flat keys such as worldName, to the
 * current layout. A file that has config-version is left as it is.
 */
public final class ConfigMigration {
    /**
     * The layout version written by the jar's config.yml. Files without the key are the older
     * flat layout.
     */
    private static final int CURRENT_CONFIG_VERSION = 2;

    /**
     * Each flat key and the key its value moves to.
     */
    private static final Map<String, String> LEGACY_KEYS = new LinkedHashMap<>();

    static {
        LEGACY_KEYS.put("worldName", "world.name");
        LEGACY_KEYS.put("resetType", "schedule.mode");
        LEGACY_KEYS.put("restartTime", "schedule.hour");
        LEGACY_KEYS.put("resetDay", "schedule.day");
        LEGACY_KEYS.put("resetWarningTime", "warnings.minutes");
    }

    private final Logger logger;
    private final File configFile;

    public ConfigMigration(Logger logger, File configFile) {
        this.logger = logger;
        this.configFile = configFile;
    }

    /**
     * Rewrites the file when it has no config-version and holds at least one flat key.
     *
     * @return true when the file was rewritten, so the caller reloads it
     */
    public boolean migrateIfNeeded() throws IOException {
        if (!configFile.exists()) {
            return false;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        if (config.contains("config-version")) {
            return false;
        }

        List<String> moved = new ArrayList<>();
        for (Map.Entry<String, String> legacy : LEGACY_KEYS.entrySet()) {
            Object value = config.get(legacy.getKey());
            if (value == null) {
                continue;
            }
            config.set(legacy.getValue(), value);
            config.set(legacy.getKey(), null);
            moved.add(legacy.getKey() + " -> " + legacy.getValue());
        }
        // A file without config-version and without any flat key is not a legacy file, for
        // example a partial one written by hand, so it stays as it is.
        if (moved.isEmpty()) {
            return false;
        }

        // The old layout had a single warning time, while the scheduler reads warnings.intervals.
        // The interval list becomes that one time, or no warnings when it was 0 or less.
        if (config.contains("warnings.minutes")) {
            int minutes = config.getInt("warnings.minutes");
            config.set("warnings.intervals", minutes > 0 ? List.of(minutes) : List.of());
        }
        config.set("config-version", CURRENT_CONFIG_VERSION);
        config.save(configFile);
        LogUtil.log(logger, "Migrated config.yml to version " + CURRENT_CONFIG_VERSION + ": "
                + String.join(", ", moved), Level.INFO);
        return true;
    }
}
