package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded, cancel-aware, independently timed global search over CMS sources. */
public final class SearchCoordinator implements AutoCloseable {
    /**
     * These counters are static, so they are shared by every coordinator.
     */
    private static int baseThreads = 6;
    private static int wedgedWorkers = 0;
    private static final ConcurrentHashMap<String, AtomicInteger> WEDGED_SITES = new ConcurrentHashMap<>();
    // Workers for sources that are not served by the HTTP engines; its capacity grows while
    // workers are wedged (see syncPoolCapacity()).
    private static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(
            6, 6, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64),
            r -> { Thread t = new Thread(r, "movie-global-search"); t.setDaemon(true); return t; });
    private static final ThreadPoolExecutor HTTP_NETWORK = new ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64),
            r -> { Thread t = new Thread(r, "movie-http-search"); t.setDaemon(true); return t; });
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "movie-search-deadline"); t.setDaemon(true); return t; });
    /**
     * Resizes NETWORK to baseThreads plus the number of wedged workers (capped at +24), so a
     * worker still blocked after its job was abandoned does not permanently take a slot.
     * The order of the two setters keeps the core size from exceeding the maximum size.
     */
    private static synchronized void syncPoolCapacity() {
        // Capacity is baseThreads plus wedged workers, between 2 and baseThreads + 24: 6 base with
        // 3 wedged gives 9, with 40 wedged gives 30.
        int capacity = Math.max(2, Math.min(baseThreads + 24, baseThreads + Math.max(0, wedgedWorkers)));
        if (capacity > NETWORK.getMaximumPoolSize()) {
            NETWORK.setMaximumPoolSize(capacity);
            NETWORK.setCorePoolSize(capacity);
        } else {
            NETWORK.setCorePoolSize(capacity);
            NETWORK.setMaximumPoolSize(capacity);
        }
    }

    /** 记录一个被放弃但仍阻塞的 worker（同时按站点计数），并扩容 NETWORK 池。 */
    private static synchronized void onJobWedged(String siteKey) {
        wedgedWorkers++;
        if (siteKey != null && !siteKey.isEmpty()) {
            AtomicInteger count = WEDGED_SITES.get(siteKey);
            if (count == null) {
                count = new AtomicInteger();
                AtomicInteger prev = WEDGED_SITES.putIfAbsent(siteKey, count);
                if (prev != null) count = prev;
            }
            count.incrementAndGet();
        }
        syncPoolCapacity();
    }

    private static synchronized void onWedgedJobExited(String siteKey) {
        if (wedgedWorkers > 0) wedgedWorkers--;
        if (siteKey != null && !siteKey.isEmpty()) {
            AtomicInteger count = WEDGED_SITES.get(siteKey);
            // remove(key, count) deletes the entry only if it still holds this counter, and
            // removal at zero makes isSiteWedged() false again.
            if (count != null && count.decrementAndGet() <= 0) WEDGED_SITES.remove(siteKey, count);
        }
        syncPoolCapacity();
    }

    static boolean isSiteWedged(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) return false;
        AtomicInteger count = WEDGED_SITES.get(siteKey);
        return count != null && count.get() > 0;
    }

    public interface Runner { List<Cms.Video> search(Cms.Site source, String query) throws Exception; }
    public enum Outcome { RESULT, EMPTY, FAILED, VERIFICATION_REQUIRED, TIMEOUT, BUSY }
    public interface Listener { void source(Cms.Site source, List<Cms.Video> results, Outcome outcome); }

    private final Runner runner;
    private final Listener listener;
    private final long requestMs;
    private final long sessionMs;
    private final int resultLimit;
    private final List<Job> jobs = new ArrayList<>();
    private int inFlight;
    private int nextJob;
    private volatile boolean closed;
    private ScheduledFuture<?> deadline;

    SearchCoordinator(Runner runner, Listener listener, long requestMs, long sessionMs) {
        this(runner, listener, requestMs, sessionMs, 24);
    }

    public SearchCoordinator(Runner runner, Listener listener) {
        // The default timeouts are 20 s per source and 90 s per session.
        this(runner, listener, 20000L, 90000L);
    }

    SearchCoordinator(Runner runner, Listener listener, long requestMs, long sessionMs, int resultLimit) {
        this.runner = runner;
        this.listener = listener;
        this.requestMs = requestMs;
        this.sessionMs = sessionMs;
        this.resultLimit = Math.max(1, resultLimit);
    }

    static synchronized void configureThreads(int threads) {
        // The thread count is clamped to 2..6, so 10 becomes 6 and 0 becomes 2.
        baseThreads = Math.max(2, Math.min(6, threads));
        syncPoolCapacity();
    }

    public synchronized void start(List<Cms.Site> sources, String query) {
        // A coordinator runs one search; with an empty source list no job is added, so a second
        // start() is not rejected.
        if (closed || !jobs.isEmpty()) throw new IllegalStateException("Search already started");
        for (Cms.Site source : sources) jobs.add(new Job(source, query));
        deadline = TIMER.schedule(() -> {
            // The session deadline reports started jobs as TIMEOUT and never-started ones as BUSY;
            // jobs that already finished ignore this because finish() only acts once.
            for (Job job : jobs) job.finish(Collections.emptyList(), job.started ? Outcome.TIMEOUT : Outcome.BUSY);
        }, sessionMs, TimeUnit.MILLISECONDS);
        pump();
    }

    private synchronized void pump() {
        // At most baseThreads jobs of this coordinator run at once, across both pools.
        while (!closed && inFlight < baseThreads && nextJob < jobs.size()) {
            Job job = jobs.get(nextJob++);
            if (job.done.get()) continue;  // already finished (e.g. global deadline fired) — skip instead of stalling
            // Per-site isolation: skip jobs for CMS sites with wedged workers instead of blocking global pool
            if (isSiteWedged(job.site.key)) {
                job.finish(Collections.emptyList(), Outcome.BUSY);
                continue;
            }
            job.allocated = true;
            inFlight++;
            try {
                // Sources matching any of these go to HTTP_NETWORK; all others go to NETWORK,
                // whose size follows the wedged count.
                boolean pure = job.site.supported()
                        || HttpT4Engine.eligible(job.site)
                        || (job.site.api != null && job.site.api.startsWith("emby://account/"));
                job.future = RequestScope.submit(pure ? HTTP_NETWORK : NETWORK, job);
            } catch (RejectedExecutionException e) {
                job.finish(Collections.emptyList(), Outcome.BUSY);
            }
        }
    }

    final class Job implements Runnable {
        final Cms.Site site; final String query;
        final AtomicBoolean done = new AtomicBoolean();
        // wedged: this worker is counted in wedgedWorkers. exited: the worker thread has left
        // run() (normally or by exception); set in run()'s finally and read in
        // markWedgedIfRunning(), so a worker that already left run() is not marked wedged.
        final AtomicBoolean wedged = new AtomicBoolean();
        final AtomicBoolean exited = new AtomicBoolean();
        volatile boolean started;
        boolean allocated; volatile Future<?> future; volatile ScheduledFuture<?> timeout;
        volatile Thread runningThread;
        Job(Cms.Site source, String query) { this.site = source; this.query = query; }
        @Override public void run() {
            // exited is set even on this early return, so a later markWedgedIfRunning() never
            // counts a thread that is no longer in run().
            if (closed || done.get()) { exited.set(true); return; }
            // Per-site isolation: don't enter run() for a site that is already wedged
            if (isSiteWedged(site.key)) { exited.set(true); finish(Collections.emptyList(), Outcome.BUSY); return; }
            // The request timer starts only once a worker picks the job up, so queue time counts
            // against sessionMs but not requestMs.
            runningThread = Thread.currentThread();
            started = true;
            timeout = TIMER.schedule(() -> finish(Collections.emptyList(), Outcome.TIMEOUT), requestMs, TimeUnit.MILLISECONDS);
            try {
                List<Cms.Video> found = runner.search(site, query);
                List<Cms.Video> result = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                if (found != null) for (Cms.Video video : found) {
                    // Entries with a null or empty id, a "msearch:" id, or an id already seen are
                    // dropped; the first occurrence of an id is kept.
                    if (video != null && video.id != null && !video.id.isEmpty()
                            && !video.id.startsWith("msearch:") && seen.add(video.id)) {
                        result.add(video);
                        // An equality check is enough because resultLimit is at least 1 and the
                        // list grows one item at a time.
                        if (result.size() == resultLimit) break;
                    }
                }
                finish(result, result.isEmpty() ? Outcome.EMPTY : Outcome.RESULT);
            } catch (Exception e) {
                // An interrupt here comes from future.cancel(true), which is only reached after
                // done is set, so this call is then a no-op.
                finish(Collections.emptyList(), Thread.currentThread().isInterrupted() ? Outcome.TIMEOUT
                        : e instanceof VerificationRequiredException ? Outcome.VERIFICATION_REQUIRED : Outcome.FAILED);
            } finally {
                // runner 已返回/抛出（正常走 finish() 以上，或被 timeout 中断后异常退出），
                // run() 即将离开热路径。标记 exited 让任何并发的 markWedgedIfRunning() 看到
                // 这一点并拒绝给已退出的线程贴 wedged 标签。
                exited.set(true);
                runningThread = null;
                // If markWedgedIfRunning() already counted this worker as wedged before we finished,
                // reverse that contribution now that it has exited — so wedgedWorkers can actually
                // shrink and NETWORK can actually recover to base size after the network comes back.
                if (wedged.compareAndSet(true, false)) onWedgedJobExited(site.key);
            }
        }

        /** 仅在 runner 仍在执行时才打 wedged 标签。
         *  若 worker 已退出 run()，标记为 wedged 会让 wedgedWorkers 多出一个无人递减的 +1。 */
        void markWedgedIfRunning() {
            if (!started || exited.get()) return;
            if (wedged.compareAndSet(false, true)) {
                onJobWedged(site.key);
                // Close the residual race: run() might finish its try/finally between the
                // exited check above and the CAS above. If exited flipped true after our CAS, the
                // finally-guarded decrement already gave up and the permanent +1 is now ours to undo.
                if (exited.get() && wedged.compareAndSet(true, false)) onWedgedJobExited(site.key);
            }
        }

        void finish(List<Cms.Video> result, Outcome outcome) {
            // The first caller wins, so the listener sees each source at most once, whether the
            // result comes from the worker, the request timer or the session deadline.
            if (!done.compareAndSet(false, true)) return;
            if (timeout != null) timeout.cancel(false);
            // On timeout/busy, cancel the future (unblock thread pool worker) and mark wedged
            if (outcome == Outcome.TIMEOUT || outcome == Outcome.BUSY) {
                if (future != null) future.cancel(true);
                markWedgedIfRunning();
            }
            // inFlight is guarded by the coordinator lock, and finish() runs on worker and TIMER
            // threads.
            synchronized (SearchCoordinator.this) {
                // Only a job that took a slot in pump() gives it back, so jobs skipped as BUSY
                // before submission never push inFlight below its true count.
                if (allocated) { allocated = false; inFlight--; }
            }
            if (!closed) {
                // The listener is called outside the coordinator lock, on whichever thread
                // finished the job, and never after close().
                listener.source(site, Collections.unmodifiableList(result), outcome);
                // run pump() on TIMER instead of the calling thread
                TIMER.execute(SearchCoordinator.this::pump);
            }
        }

        /**
         * No listener call is made here and the inFlight slot is not returned; closed already
         * stops pump() from starting more jobs.
         */
        void cancel() {
            done.set(true);
            if (timeout != null) timeout.cancel(false);
            if (future != null) future.cancel(true);
            markWedgedIfRunning();
        }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (deadline != null) deadline.cancel(false);
        for (Job job : jobs) job.cancel();
        // This removes cancelled tasks still queued in the shared pools so they stop taking queue
        // space.
        NETWORK.purge(); HTTP_NETWORK.purge();
    }

    public static final class VerificationRequiredException extends IOException {
        public VerificationRequiredException() { super("此片源需要完成网站验证码"); }
    }
}
