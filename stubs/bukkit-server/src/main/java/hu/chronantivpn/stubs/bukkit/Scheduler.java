// Stand-in for a Bukkit server's scheduler (CraftScheduler): a tick loop of 20 ticks a second on the main thread
// runs the sync tasks, a thread pool the async ones. In Folia mode it refuses work, as Folia does.
package hu.chronantivpn.stubs.bukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    /** Tasks that are waiting or running, by id. */
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async tasks");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = Thread.currentThread();
    private final boolean folia;
    private long tick;

    Scheduler(boolean folia) {
        this.folia = folia;
    }

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        long due;
        volatile boolean cancelled;
        volatile boolean running;
        volatile boolean done;

        Task(Plugin owner, Runnable body, boolean sync) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
        }

        @Override
        public void run() {
            if (cancelled) return;
            running = true;
            try {
                body.run();
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", t);
            } finally {
                running = false;
                done = true;
                live.remove(id);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(id);
        }
    }

    /** Sync tasks run on the main thread after delay ticks (at least the next tick); async ones without delay start now. */
    Task submit(Task task, long delay) {
        live.put(task.id, task);
        if (!task.sync && delay <= 0) {
            pool.execute(task);
            return task;
        }
        synchronized (this) {
            task.due = tick + Math.max(delay, 1);
            queue.add(task);
        }
        return task;
    }

    /** Runs the ticks on the calling (main) thread until running turns false. */
    void loop(BooleanSupplier running) {
        long next = System.nanoTime();
        while (running.getAsBoolean()) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!queue.isEmpty() && queue.peek().due <= tick) due.add(queue.poll());
            }
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.sync) {
                    task.run();
                } else {
                    pool.execute(task);
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    /** Lets running async tasks finish for a few seconds. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        if (!pool.awaitTermination(5, TimeUnit.SECONDS)) Logger.getLogger("").warning("Async tasks still running at shutdown");
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay) {
        if (folia) throw new UnsupportedOperationException("Folia: use the region, entity or async schedulers");
        // A disabled plug-in may still schedule here, unlike CraftBukkit, which throws
        // IllegalPluginAccessException.
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        return submit(new Task(plugin, task, sync), delay);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay);
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        Task task = live.get(taskId);
        return task != null && task.running;
    }

    @Override
    public boolean isQueued(int taskId) {
        Task task = live.get(taskId);
        return task != null && !task.running;
    }

    synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}
