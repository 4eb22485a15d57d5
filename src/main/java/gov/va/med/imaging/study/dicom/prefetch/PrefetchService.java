package gov.va.med.imaging.study.dicom.prefetch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs prefetch tasks in the background and counts the ones running.
 */
public class PrefetchService {
    private static final AtomicInteger activeJobs = new AtomicInteger(0);
    /**
     * Unbounded pool: a task starts at once on a new thread when none is idle. The threads are
     * daemons and do not keep the JVM alive, so a caller that needs the outcome must wait on the
     * returned future.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "prefetch");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The number of tasks running: each task counts itself up when it starts and down once when
     * it ends.
     */
    public static AtomicInteger getActiveJobs() {
        return activeJobs;
    }

    /**
     * The host's entry: runs the task in the background.
     */
    public static Future<?> submit(PrefetchTask task) {
        return executor.submit(task);
    }
}
