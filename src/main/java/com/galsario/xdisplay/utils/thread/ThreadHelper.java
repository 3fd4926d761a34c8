/*
 * Runs work on a shared static executor, a cached thread pool unless replaced through setExecutor,
 * either directly or under a given thread name. NamedWaitingFutureTask wraps its callable so that
 * the body holds a one-permit semaphore while it runs. cancelWithWait and getWithWait take and
 * return that permit, so after a cancel they block until a body that had already started has
 * finished.
 */
package com.galsario.xdisplay.utils.thread;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadHelper {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable r) {
        executor.execute(r);
    }

    /**
     * "a.b.Outer$Inner" gives "Inner" and "a.b.C" gives "C"; a missing "." or "$" makes
     * lastIndexOf return -1, so the whole string is kept.
     */
    public static String getSimpleClassName(Class clazz) {
        String name = clazz.getName();

        String shortName = name.substring(name.lastIndexOf(".") + 1);
        // If we have an inner class - only return the simpler part of this name
        return shortName.substring(shortName.lastIndexOf("$") + 1);
    }

    /**
     * The swap affects only later execute and submitNamed calls; the previous executor is not shut
     * down here.
     */
    public static synchronized void setExecutor(ExecutorService newExecutor) {
        executor = newExecutor;
    }

    /**
     * The name is never restored, so a pooled thread keeps it for later tasks. Exceptions are
     * logged and swallowed, so the returned Future completes normally rather than with an
     * ExecutionException.
     */
    public static Future<?> submitNamed(final Runnable runnable, final String name) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName(name);
                    runnable.run();
                } catch (Exception e) {
                    logger.error("Exception:\n", e);
                }
            }
        });
    }

    public static class NamedWaitingFutureTask<T> extends FutureTask<T> {
        private final Semaphore semaphore;
        private Runnable runnable;

        /**
         * Executors.callable returns the given result after the runnable runs. The runnable is
         * kept for getRunnable, which returns null for tasks built from a Callable.
         */
        public NamedWaitingFutureTask(Runnable runnable, T result, String name) {
            this(Executors.callable(runnable, result), name);
            this.runnable = runnable;
        }

        public NamedWaitingFutureTask(@NonNull Callable<T> callable, String name) {
            this(callable, new Semaphore(1), name);
        }

        /**
         * The semaphore is created before super is called, so the wrapper callable and the
         * semaphore field share one instance.
         */
        private NamedWaitingFutureTask(final Callable<T> callable, final Semaphore semaphore, final String name) {
            super(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    // The permit is held from here until the finally block releases it, which is
                    // what the waiting methods block on.
                    semaphore.acquire();

                    T result = null;
                    try {
                        if (!TextUtils.isEmpty(name)) {
                            Thread.currentThread().setName(name);
                        }

                        result = callable.call();
                    } catch (Exception e) {
                        // A failing callable is logged at trace level only, and null is returned
                        // as the result, so get never reports the failure.
                        logger.trace("ThreadWaitingFutureTask call exception:\n", e);
                    } finally {
                        semaphore.release();
                    }

                    return result;
                }
            });
            this.semaphore = semaphore;
        }

        public void cancelWithWait(boolean mayInterruptIfRunning) throws InterruptedException {
            super.cancel(mayInterruptIfRunning);

            // Taking and returning the permit blocks while a started body is still running. If the
            // body never started, the permit is free and this returns at once.
            semaphore.acquire();
            semaphore.release();
        }

        public Runnable getRunnable(){
            return runnable;
        }

        public T getWithWait() throws InterruptedException, ExecutionException {
            try {
                return super.get();
            } catch (CancellationException e) {
                // The CancellationException is rethrown only after any running body has released
                // the permit.
                semaphore.acquire();
                semaphore.release();
                throw e;
            }
        }
    }
}
