// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

/**
 * Sync tasks wait in a queue ordered by due tick (then id) and run on the thread that ticks; async tasks run on a
 * cached thread pool, counted while in flight. Thread-safe.
 */
public class StubScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
        Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final Map<Integer, Task> pending = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private int inFlight;
    private long currentTick;

    synchronized long currentTick() { return currentTick; }

    /** Advances one tick and runs the sync tasks due by then, in order. */
    void tick() {
        long now;
        synchronized (this) {
            now = ++currentTick;
        }
        for (Task task = next(now); task != null; task = next(now)) {
            if (!task.cancelled) {
                run(task);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.due = now + task.period;
                    queue.add(task);
                } else {
                    pending.remove(task.id);
                }
            }
        }
    }

    private synchronized Task next(long now) {
        return queue.isEmpty() || queue.peek().due > now ? null : queue.poll();
    }

    synchronized void awaitAsync() {
        while (inFlight > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void cancelAll() { new ArrayList<>(pending.keySet()).forEach(this::cancelTask); }
    void shutdown() { pool.shutdown(); }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (RuntimeException | Error e) {
            task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                + task.owner.getDescription().getFullName() + " generated an exception", e);
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // Unlike CraftBukkit's scheduler, which throws IllegalPluginAccessException when a
        // disabled plug-in schedules a task, this stub and runTaskAsynchronously accept any
        // plug-in.
        Task task = new Task(plugin, runnable, true, period);
        task.due = currentTick + Math.max(1, delay);
        pending.put(task.id, task);
        queue.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period < 0 ? 0 : Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, false, 0);
        synchronized (this) {
            pending.put(task.id, task);
            inFlight++;
        }
        // The task starts on the pool at once, whereas CraftBukkit's scheduler hands async tasks
        // to its pool only during the next server tick.
        pool.execute(() -> {
            if (!task.cancelled) {
                run(task);
            }
            synchronized (this) {
                pending.remove(task.id);
                inFlight--;
                notifyAll();
            }
        });
        return task;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = pending.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            queue.remove(task);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        pending.values().stream().filter(t -> t.owner == plugin).toList().forEach(Task::cancel);
    }

    @Override public boolean isQueued(int taskId) { return pending.containsKey(taskId); }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }
    }
}
