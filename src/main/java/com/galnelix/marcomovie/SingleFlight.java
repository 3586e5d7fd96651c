/*
 * Deduplicates concurrent work by key. The first caller for a key runs the supplier on its own
 * thread, and later callers with the same key block on that same task, getting its result or
 * exception. The entry is removed once the task finishes, so the next call runs the work anew.
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class SingleFlight<T> {
    private final ConcurrentHashMap<String, FutureTask<T>> pending = new ConcurrentHashMap<>();

    T get(String key, Callable<T> supplier) throws Exception {
        FutureTask<T> task = new FutureTask<>(supplier);
        FutureTask<T> current = pending.putIfAbsent(key, task);
        if (current == null) task.run();
        else task = current;
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause != null) throw new IOException("运行环境或扩展异常：" + cause.getClass().getSimpleName(), cause);
            throw new IllegalStateException(e);
        } finally {
            if (task.isDone()) pending.remove(key, task);
        }
    }
}
