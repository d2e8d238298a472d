// Stand-in server: the tick scheduler; main-thread tasks run on the thread that runs console lines.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncThreads = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Bukkit runs a runTask task on the next server tick, but here it becomes due at once, so
        // the next runDue runs it without a tick passing; StandInServer calls runDue right after
        // each console line.
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(nextId++, plugin, task, 0, 0);
        // Each async task gets a thread of its own here, whereas a real server hands async tasks
        // to a shared thread pool.
        Thread thread = new Thread(() -> run(handle), "Stand-in async task #" + handle.id);
        asyncThreads.removeIf(finished -> !finished.isAlive());
        asyncThreads.add(thread);
        thread.start();
        return handle;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, Math.max(0, delay), Math.max(1, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    synchronized void cancelAll() {
        tasks.clear();
    }

    /** Runs every task that is due now, including the ones that these tasks schedule for now. */
    void runDue() {
        Task task;
        while ((task = takeDue()) != null) {
            run(task);
        }
    }

    /** Each tick takes 50 ms of real time, so rules that read the clock move on as on a real server. */
    void tick(long count) throws InterruptedException {
        for (long i = 0; i < count; i++) {
            Thread.sleep(50);
            synchronized (this) {
                currentTick++;
            }
            runDue();
        }
    }

    void joinAsync(long timeoutMillis) throws InterruptedException {
        List<Thread> threads;
        synchronized (this) {
            threads = List.copyOf(asyncThreads);
            asyncThreads.clear();
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        for (Thread thread : threads) {
            thread.join(Math.max(1, deadline - System.currentTimeMillis()));
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    private synchronized Task takeDue() {
        Task due = null;
        for (Task task : tasks) {
            if (task.nextRun <= currentTick && (due == null || task.nextRun < due.nextRun)) {
                due = task;
            }
        }
        if (due != null && due.period > 0) {
            due.nextRun = currentTick + due.period;
        } else if (due != null) {
            tasks.remove(due);
        }
        return due;
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            server.logger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", ex);
        }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        private Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }
}
