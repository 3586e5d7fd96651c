/*
 * Persists config.json through one background thread, tagging each request with a writeSeq number
 * so a task that is no longer newest skips its work. saveAsync applies new origin and
 * selected-site pointers at once; if the newest write fails it restores confirmedPointers, the
 * last snapshot known written, and reports via FailureCallback. writeSequenced and deleteSequenced
 * share the sequence but block until their task ends. The file is replaced by renaming a synced
 * temporary file.
 */
package com.galnelix.marcomovie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

final class ConfigStore {
  interface FailureCallback {
    void onWriteFailed(long sequence, Exception error, PointerSnapshot restoreTarget);
  }

  interface PointerStore {
    PointerSnapshot readCurrentPointers();
    void applyPointers(PointerSnapshot snapshot);
  }

  static final class PointerSnapshot {
    final String origin;
    final String selectedSite;
    final Object stateTag;
    PointerSnapshot(String origin, String selectedSite) { this(origin, selectedSite, null); }
    PointerSnapshot(String origin, String selectedSite, Object stateTag) {
      this.origin = origin;
      this.selectedSite = selectedSite;
      this.stateTag = stateTag;
    }
  }

  /**
   * One daemon thread runs tasks in submission order for all instances and does not keep the
   * process alive.
   */
  static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "config-store-writer");
    thread.setDaemon(true);
    return thread;
  });
  private final Object pointerLock = new Object();
  private final AtomicLong writeSeq = new AtomicLong();
  /**
   * Guarded by pointerLock; null until the first saveAsync with a pointer store seeds it from the
   * current pointers.
   */
  private PointerSnapshot confirmedPointers;

  final File directory;

  ConfigStore(File directory) { this.directory = directory; }

  long latestWriteSeq() { return writeSeq.get(); }

  /** Any later submission makes an older pending write stale. */
  Future<Boolean> saveAsync(
      final String raw,
      final PointerSnapshot nextPointers,
      final PointerStore pointerStore,
      final FailureCallback onFailure) {
    final long seq;
    // Numbering and applying pointers share the lock, so applied pointers follow sequence order.
    synchronized (pointerLock) {
      if (confirmedPointers == null && pointerStore != null) {
        confirmedPointers = pointerStore.readCurrentPointers();
      }
      seq = writeSeq.incrementAndGet();
      if (pointerStore != null && nextPointers != null) {
        pointerStore.applyPointers(nextPointers);
      }
    }
    return WRITE_EXECUTOR.submit(new Callable<Boolean>() {
      @Override public Boolean call() {
        // A newer request exists, so this one returns FALSE without writing or calling onFailure.
        if (seq < writeSeq.get()) return Boolean.FALSE;
        try {
          write(raw);
          synchronized (pointerLock) { confirmedPointers = nextPointers; }
          return Boolean.TRUE;
        } catch (Exception e) {
          AppLog.w("ConfigStore", "Sequenced config write #" + seq + " failed", e);
          PointerSnapshot revertTarget = null;
          boolean newest = false;
          synchronized (pointerLock) {
            // Only the newest failed write reverts and reports: if seq 3 fails while writeSeq is
            // 4, nothing is reverted and request 4's pointers stand. The callback runs on the
            // writer thread, outside the lock.
            if (seq == writeSeq.get()) {
              newest = true;
              revertTarget = confirmedPointers;
              if (pointerStore != null && revertTarget != null) pointerStore.applyPointers(revertTarget);
            }
          }
          if (newest && onFailure != null) onFailure.onWriteFailed(seq, e, revertTarget);
          return Boolean.FALSE;
        }
      }
    });
  }

  /**
   * Blocks until its task ends; unlike saveAsync it applies no pointers, only records
   * confirmedAfterWrite once written, and a superseded task returns without writing or error.
   */
  void writeSequenced(final String raw, final PointerSnapshot confirmedAfterWrite) throws IOException {
    final long seq;
    synchronized (pointerLock) {
      seq = writeSeq.incrementAndGet();
    }
    awaitSequenced(WRITE_EXECUTOR.submit(new Callable<Void>() {
      @Override public Void call() throws Exception {
        if (seq < writeSeq.get()) return null;
        write(raw);
        synchronized (pointerLock) { confirmedPointers = confirmedAfterWrite; }
        return null;
      }
    }));
  }

  void deleteSequenced() throws IOException {
    final long seq;
    synchronized (pointerLock) {
      seq = writeSeq.incrementAndGet();
    }
    awaitSequenced(WRITE_EXECUTOR.submit(new Callable<Void>() {
      @Override public Void call() {
        if (seq < writeSeq.get()) return null;
        // The store's monitor keeps this delete from overlapping write, which is synchronized on
        // the same object; its result is not checked.
        synchronized (ConfigStore.this) { new File(directory, "config.json").delete(); }
        // With the file gone, an empty snapshot becomes the revert target for later failures.
        synchronized (pointerLock) { confirmedPointers = new PointerSnapshot(null, null); }
        return null;
      }
    }));
  }

  private static void awaitSequenced(Future<Void> future) throws IOException {
    try {
      future.get();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before reporting it as an InterruptedIOException.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("配置写入中断");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) throw (IOException) cause;
      // Other causes are wrapped, keeping their message or using a fixed one when it is absent.
      throw new IOException(cause == null || cause.getMessage() == null
          ? "无法保存配置" : cause.getMessage(), cause);
    }
  }

  synchronized void write(String text) throws java.io.IOException {
    if (!directory.exists() && !directory.mkdirs()) throw new java.io.IOException("配置目录不可用");
    File tmp = File.createTempFile("config-", ".tmp", directory);
    try {
      try (FileOutputStream output = new FileOutputStream(tmp)) {
        output.write(text.getBytes("UTF-8"));
        output.getFD().sync();
      }
      File config = new File(directory, "config.json");
      // On a failed rename the old config moves to config.json.bak and the rename is retried; if
      // that fails too, the backup is renamed back.
      if (!tmp.renameTo(config)) {
        File backup = new File(directory, "config.json.bak");
        if (!config.isFile() || (backup.exists() && !backup.delete()) || !config.renameTo(backup))
          throw new java.io.IOException("无法保存配置，原配置已保留");
        if (!tmp.renameTo(config)) {
          backup.renameTo(config);
          throw new java.io.IOException("无法保存配置，原配置已保留");
        }
        backup.delete();
      }
    } finally {
      tmp.delete();
    }
  }
}
