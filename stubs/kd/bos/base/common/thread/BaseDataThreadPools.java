// Stand-in for the host platform's BaseDataThreadPools, written from its callers.
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base data background pool, in this JVM (daemon threads). The stand-in's RequestContext is
 * the same on every thread, so the caller's context needs no hand-over.
 */
public class BaseDataThreadPools {

    private static final Log logger = LogFactory.getLog(BaseDataThreadPools.class);

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "basedata-pool");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the task in the background; a failure is logged. */
    public static <T> Future<T> submit(Callable<T> task, BaseDataTaskType type, RequestContext ctx) {
        return POOL.submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                logger.error(type + " failed", e);
                throw e;
            }
        });
    }
}
