// Stand-in for Paper's API: runs tasks on the main thread of the stand-in server, 20 ticks a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public synchronized long currentTick() {
        return tick;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    /**
     * A period of 0 or less runs the task once; a delay below one tick waits for the next tick.
     */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, tick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    /**
     * Called by the server's main thread once a tick: runs each task that is due.
     */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (BukkitTask task : tasks) {
                if (task.nextTick <= tick) {
                    due.add(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (!task.cancelled) {
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            synchronized (this) {
                if (task.cancelled || task.period <= 0) {
                    tasks.remove(task);
                } else {
                    task.nextTick = tick + task.period;
                }
            }
        }
    }
}
