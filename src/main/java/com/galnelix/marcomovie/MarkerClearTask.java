/*
 * Runs marker-clear storage writes one at a time on a single daemon worker. submit runs the
 * primary write, then the legacy write, and reports to complete on that worker whether the primary
 * write finished, along with any exception. requireWorker lets write code reject calls from other
 * threads.
 */
package com.galnelix.marcomovie;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MarkerClearTask {
    private static volatile Thread storageThread;
    /**
     * The factory records each thread it creates, so requireWorker compares against the worker
     * currently running.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "marker-clear-storage");
        thread.setDaemon(true);
        storageThread = thread;
        return thread;
    });

    interface Write {
        void run() throws Exception;
    }

    interface Complete {
        void run(boolean committed, Exception error);
    }

    static void requireWorker() {
        if (Thread.currentThread() != storageThread) {
            throw new IllegalStateException("Marker clear requires its storage worker");
        }
    }

    static void submit(Write primary, Write legacy, Complete complete) {
        WORK.execute(() -> {
            boolean committed = false;
            Exception error = null;
            try {
                requireWorker();
                primary.run();
                // Set before the legacy write, so complete can report a committed primary write
                // even when the legacy write fails.
                committed = true;
                legacy.run();
            } catch (Exception failure) {
                error = failure;
            }
            complete.run(committed, error);
        });
    }
}
