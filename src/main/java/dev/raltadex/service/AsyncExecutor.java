/*
 * Wraps one fixed-size thread pool, handed out through executor() and stopped by shutdown(), which
 * interrupts tasks still running.
 */
package dev.raltadex.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncExecutor {

    private final ExecutorService executorService;

    public AsyncExecutor(int threads) {
        // Asking for fewer than two threads still yields a pool of two.
        this.executorService = Executors.newFixedThreadPool(Math.max(2, threads));
    }

    public ExecutorService executor() {
        return executorService;
    }

    public void shutdown() {
        executorService.shutdownNow();
    }
}
