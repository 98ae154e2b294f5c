package com.gartarix.resourceworldresetter.world;

import com.gartarix.resourceworldresetter.util.FileUtil;
import com.gartarix.resourceworldresetter.util.LogUtil;
import com.gartarix.resourceworldresetter.util.WorldFolderResolver;

import java.io.File;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Asynchronously deletes a world folder and invokes the supplied completion
 * callback once the deletion attempt is finished.
 *
 * <p>After an asynchronous deletion the callback is run through the Bukkit
 * scheduler on the main thread. If the folder path is rejected as unsafe, the
 * callback is invoked directly on the calling thread.</p>
 */
public final class WorldFolderDeletionService {
    /**
     * This is a logging threshold, not a hard limit: deletion is never interrupted, and exceeding
     * it only turns the completion log into a warning.
     */
    public static final long DEFAULT_DELETION_TIMEOUT_MS = 60_000L;

    private final Plugin plugin;
    private final Logger logger;
    private final long deletionTimeoutMs;

    public WorldFolderDeletionService(Plugin plugin, Logger logger) {
        this(plugin, logger, DEFAULT_DELETION_TIMEOUT_MS);
    }

    public WorldFolderDeletionService(Plugin plugin, Logger logger, long deletionTimeoutMs) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.logger = Objects.requireNonNull(logger, "logger");
        // Zero or negative timeouts are raised to 1 ms, so 0 becomes 1.
        this.deletionTimeoutMs = Math.max(1L, deletionTimeoutMs);
    }

    /**
     * Schedules the deletion of the world folder for the given world asynchronously.
     *
     * <p>The completion callback receives the result of the folder deletion, or
     * {@code false} when the folder path is unsafe or an exception occurred. Any
     * exception thrown during deletion is passed as the second argument.</p>
     */
    public void deleteAsync(String worldName, BiConsumer<Boolean, Throwable> completion) {
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(completion, "completion");

        File worldContainer = Bukkit.getWorldContainer();
        File worldFolder = WorldFolderResolver.resolve(worldName);

        // An unresolvable folder, or one outside the world container, is refused before any task
        // is scheduled. The callback then runs synchronously with (false, null).
        if (worldFolder == null || !FileUtil.isSafeWorldFolder(worldContainer, worldFolder)) {
            LogUtil.log(logger, "Refusing to delete unsafe world folder path: "
                    + (worldFolder == null ? "null" : worldFolder.getAbsolutePath()), Level.SEVERE);
            completion.accept(false, null);
            return;
        }

        LogUtil.log(logger, "Deleting world folder async: " + worldFolder.getAbsolutePath(), Level.INFO);

        // Folder deletion runs off the main thread so a large world does not stall the server
        // tick.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean deleted = false;
            Throwable failure = null;
            long start = System.currentTimeMillis();

            try {
                deleted = FileUtil.deleteFolder(worldFolder);
            } catch (Exception e) {
                failure = e;
            }

            long elapsedMs = System.currentTimeMillis() - start;
            // Timing is logged only when no exception was thrown. A failure is reported solely
            // through the callback's second argument.
            if (failure == null) {
                if (elapsedMs > deletionTimeoutMs) {
                    LogUtil.log(logger, "World folder deletion took " + elapsedMs + "ms, exceeding "
                            + deletionTimeoutMs + "ms threshold", Level.WARNING);
                } else {
                    LogUtil.log(logger, "World folder deletion completed in " + elapsedMs + "ms", Level.INFO);
                }
            }

            // The lambda below needs effectively final copies of the mutable locals.
            boolean finalDeleted = deleted;
            Throwable finalFailure = failure;
            // Hands the result back to the main thread so the callback may use the Bukkit API.
            Bukkit.getScheduler().runTask(plugin, () -> completion.accept(finalDeleted, finalFailure));
        });
    }
}
