/*
 * Guards world deletion by checking that a world folder or region file lies inside the expected
 * root and has the expected layout, and deletes folder trees while refusing to delete through any
 * symbolic link. Paths are compared in canonical form, so ".." segments and links in a path can't
 * carry the check outside the container. Every check returns false on null input or on any
 * exception.
 */
package com.gartarix.resourceworldresetter.util;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for file operations.
 */
public final class FileUtil {
    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    private FileUtil() {
        // Prevent instantiation
    }

    /**
     * Checks whether a world folder is safe to delete.
     * Only classic standalone world folders or dimension data folders inside Bukkit's world container qualify.
     */
    public static boolean isSafeWorldFolder(File worldContainer, File worldFolder) {
        if (worldContainer == null || worldFolder == null) {
            return false;
        }

        try {
            File canonicalContainer = worldContainer.getCanonicalFile();
            File canonicalWorld = worldFolder.getCanonicalFile();

            // Path.startsWith compares whole name elements, so a sibling such as worlds2 doesn't
            // count as being inside worlds.
            if (!canonicalWorld.toPath().startsWith(canonicalContainer.toPath())) {
                return false;
            }

            // The container itself is rejected, so the whole server save folder never qualifies.
            if (canonicalWorld.equals(canonicalContainer)) {
                return false;
            }

            if (!canonicalWorld.exists() || !canonicalWorld.isDirectory()) {
                return false;
            }

            // A folder holding a dimensions directory is a save root for several dimensions, not a
            // single world, and is refused.
            if (new File(canonicalWorld, "dimensions").isDirectory()) {
                return false;
            }

            return WorldFolderResolver.isClassicStandaloneWorldFolder(canonicalWorld)
                    || isDimensionDataFolder(canonicalContainer, canonicalWorld);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks whether a region file is safe to operate on for a managed world folder.
     */
    public static boolean isSafeRegionDataFile(File worldFolder, File regionFile) {
        if (worldFolder == null || regionFile == null) {
            return false;
        }

        try {
            File canonicalWorldFolder = worldFolder.getCanonicalFile();
            File canonicalRegionFile = regionFile.getCanonicalFile();

            if (!canonicalRegionFile.toPath().startsWith(canonicalWorldFolder.toPath())) {
                return false;
            }

            String fileName = canonicalRegionFile.getName();
            // Region files are named like r.-1.2.mca, with two signed integer region coordinates.
            if (!fileName.matches("r\\.-?\\d+\\.-?\\d+\\.mca")) {
                return false;
            }

            File parent = canonicalRegionFile.getParentFile();
            if (parent == null) {
                return false;
            }

            String parentName = parent.getName();
            // Only files whose parent folder is one of the three chunk-storage folders qualify.
            return "region".equals(parentName) || "poi".equals(parentName) || "entities".equals(parentName);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts a folder shaped <save root>/dimensions/<namespace>/<folder>. For
     * world/dimensions/minecraft/overworld, the namespace is minecraft and the save root is world.
     * The save root must lie inside the container without being the container itself, and the
     * folder must hold world data.
     */
    private static boolean isDimensionDataFolder(File worldContainer, File folder) {
        try {
            File canonicalContainer = worldContainer.getCanonicalFile();
            File canonicalFolder = folder.getCanonicalFile();
            File namespace = canonicalFolder.getParentFile();
            File dimensions = namespace == null ? null : namespace.getParentFile();
            File savesRoot = dimensions == null ? null : dimensions.getParentFile();
            return namespace != null
                    && dimensions != null
                    && savesRoot != null
                    && "dimensions".equals(dimensions.getName())
                    && savesRoot.toPath().startsWith(canonicalContainer.toPath())
                    && !savesRoot.equals(canonicalContainer)
                    && WorldFolderResolver.isWorldDataFolder(canonicalFolder);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Recursively delete a folder and all its contents.
     * Refuses to follow symbolic links to prevent deleting files outside the world folder.
     *
     * @param folder The folder to delete
     * @return true if deletion was successful, false otherwise
     */
    public static boolean deleteFolder(File folder) {
        // A missing folder counts as already deleted, so deleting it again still succeeds.
        if (folder == null || !folder.exists()) {
            return true;
        }

        if (isSymbolicLink(folder)) {
            return false;
        }

        // listFiles returns null when the path is not a directory or can't be read; the entry is
        // then removed by the final delete.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Deletion stops at the first link or failed delete, so a false result can leave
                // the tree partly removed.
                if (isSymbolicLink(file)) {
                    return false;
                }
                if (file.isDirectory()) {
                    if (!deleteFolder(file)) {
                        return false;
                    }
                } else {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }

        return folder.delete();
    }

    /**
     * Logs at SEVERE before returning true, so a refused deletion shows up in the server log.
     */
    private static boolean isSymbolicLink(File file) {
        if (Files.isSymbolicLink(file.toPath())) {
            LOGGER.log(Level.SEVERE, "Refusing to delete symlink inside world folder: {0}", file.getAbsolutePath());
            return true;
        }
        return false;
    }
}
