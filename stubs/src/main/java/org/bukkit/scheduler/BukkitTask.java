// Stand-in for Paper's API: a task on the main thread, run once or repeatedly until cancelled.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable runnable;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
