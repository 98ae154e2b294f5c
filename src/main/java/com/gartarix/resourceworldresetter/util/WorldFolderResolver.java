/*
 * Finds the on-disk folder for a world name by trying, in order, the loaded world's own folder, a
 * classic folder of that name in the world container, and a dimension folder in some save root's
 * dimensions tree. It also reports free disk space for that folder, falling back to the container.
 * A folder counts as world data when it has a region, entities or poi directory or a level.dat
 * file.
 */
package com.gartarix.resourceworldresetter.util;

import java.io.File;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class WorldFolderResolver {
    private WorldFolderResolver() {
    }

    public static File resolve(String worldName) {
        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            File loadedWorldFolder = world.getWorldFolder();
            // The loaded world's folder is used only if it actually holds world data; otherwise
            // the disk is searched.
            if (isWorldDataFolder(loadedWorldFolder)) {
                return loadedWorldFolder;
            }
        }

        File worldContainer = Bukkit.getWorldContainer();
        if (worldContainer == null) {
            return null;
        }

        File classicWorldFolder = new File(worldContainer, worldName);
        if (isClassicStandaloneWorldFolder(classicWorldFolder)) {
            return classicWorldFolder;
        }

        return discoverDimensionFolder(worldContainer, worldName);
    }

    public static long resolveUsableSpace(String worldName) {
        File target = resolve(worldName);
        if (target != null && target.exists()) {
            return target.getUsableSpace();
        }

        File worldContainer = Bukkit.getWorldContainer();
        // Returns 0 when there is no world container, so callers see no free space instead of an
        // error.
        return worldContainer == null ? 0L : worldContainer.getUsableSpace();
    }

    /**
     * Treats each direct subfolder of the container as a save root. For the name "Mining", it
     * tries <save>/dimensions/<ns>/mining and then .../Mining; if the save root itself is named
     * mining in any case, it tries that root's minecraft/overworld folder. The first match wins.
     */
    static File discoverDimensionFolder(File worldContainer, String worldName) {
        if (worldContainer == null || !worldContainer.isDirectory() || worldName == null || worldName.isBlank()) {
            return null;
        }

        File[] saveRoots = worldContainer.listFiles(File::isDirectory);
        if (saveRoots == null) {
            return null;
        }

        String lowerWorldName = worldName.toLowerCase(Locale.ROOT);
        for (File saveRoot : saveRoots) {
            File dimensionsRoot = new File(saveRoot, "dimensions");
            if (!dimensionsRoot.isDirectory()) {
                continue;
            }

            File found = findDimensionByName(dimensionsRoot, worldName, lowerWorldName);
            if (found != null) {
                return found;
            }

            if (saveRoot.getName().equalsIgnoreCase(worldName)) {
                File overworld = new File(dimensionsRoot, "minecraft/overworld");
                if (isWorldDataFolder(overworld)) {
                    return overworld;
                }
            }
        }

        return null;
    }

    private static File findDimensionByName(File dimensionsRoot, String worldName, String lowerWorldName) {
        File[] namespaces = dimensionsRoot.listFiles(File::isDirectory);
        if (namespaces == null) {
            return null;
        }

        for (File namespace : namespaces) {
            File lower = new File(namespace, lowerWorldName);
            if (isWorldDataFolder(lower)) {
                return lower;
            }

            File exact = new File(namespace, worldName);
            // The exact-case folder is checked only when it differs from the lowercased one, so
            // the same folder isn't tested twice.
            if (!exact.equals(lower) && isWorldDataFolder(exact)) {
                return exact;
            }
        }

        return null;
    }

    static boolean isClassicStandaloneWorldFolder(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return false;
        }

        // A folder with a dimensions subfolder is a multi-dimension save root, not a classic
        // single world.
        if (new File(folder, "dimensions").isDirectory()) {
            return false;
        }

        return isWorldDataFolder(folder);
    }

    static boolean isWorldDataFolder(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return false;
        }

        return new File(folder, "region").isDirectory()
                || new File(folder, "level.dat").isFile()
                || new File(folder, "entities").isDirectory()
                || new File(folder, "poi").isDirectory();
    }
}
