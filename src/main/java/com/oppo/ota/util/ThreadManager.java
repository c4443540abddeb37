/*
 * Provides one lazily created, process-wide dispatcher for background and UI work. Construction
 * builds a fixed pool of five threads, a serial executor that feeds tasks into that same pool one
 * at a time, a Handler on the main looper, and a Handler on a dedicated HandlerThread. addTask
 * runs work in parallel, addTaskSync runs it in submission order, addTaskCallback hands back a
 * FutureTask whose Boolean the caller can wait for, and the runOn methods post to one of the two
 * loopers with an optional delay.
 */
package com.oppo.ota.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ThreadManager {
    private static final String LOG_TAG = "ThreadManager";
    private static final int BACKGROUND_THREAD_COUNT = 5;
    private ExecutorService mThreadPool = null;
    private SerialExecutor mSerialExecutor = null;
    private Handler mMainHandler = null;
    private Handler mThreadHandler = null;
    private HandlerThread mHandlerThread = null;
    /**
     * volatile lets a thread that skips the lock see a fully constructed instance in the
     * double-checked locking below.
     */
    private static volatile ThreadManager sInstance = null;
    private static final String THREAD_NAME = "FamilyGuard_Thread_Manager";

    private ThreadManager() {
        mThreadPool = Executors.newFixedThreadPool(BACKGROUND_THREAD_COUNT);
        mSerialExecutor = new SerialExecutor(mThreadPool);
        initHandler();
    }

    public static ThreadManager getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two racing threads from each building a pool.
        if (sInstance == null) {
            synchronized (ThreadManager.class) {
                if (sInstance == null) {
                    sInstance = new ThreadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null task is ignored, and any exception thrown by execute is logged, so the task is
     * dropped without the caller being told.
     */
    public void addTask(Runnable task) {
        if (task == null) {
            return;
        }
        try {
            mThreadPool.execute(task);
        } catch (Exception e) {
            OppoLog.e(LOG_TAG,"",e);
        }
    }

    /**
     * Tasks added here run strictly one after another in the order they were added, but each one
     * still takes a thread from the same five-thread pool that addTask uses.
     */
    public void addTaskSync(Runnable r) {
        if (r == null) {
            return;
        }
        try {
            mSerialExecutor.execute(r);
        } catch (Exception e) {
            OppoLog.e(LOG_TAG,"",e);
        }
    }

    /**
     * Returns the FutureTask it wrapped rather than the Future from submit, so the caller calls
     * get() on it for the Boolean result. Unlike addTask, an exception from submit is not caught
     * here.
     */
    public FutureTask addTaskCallback(Callable<Boolean> callable) {
        if (callable == null) {
            return null;
        }
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(callable);
        mThreadPool.submit(futureTask);
        return futureTask;
    }

    public void runOnOriginalThread(Runnable task) {
        runOnOriginalThread(task, 0);
    }

    public void runOnUiThread(Runnable task) {
        runOnUiThread(task, 0);
    }

    /**
     * The delay is in milliseconds. Tasks run one at a time on the single HandlerThread, in order
     * of their due time.
     */
    public void runOnOriginalThread(Runnable task, long delay) {
        initThreadHandler();
        mThreadHandler.postDelayed(task, delay);
    }

    public void runOnUiThread(Runnable task, long delay) {
        initMainHandler();
        mMainHandler.postDelayed(task, delay);
    }

    private void initMainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * getLooper() waits until the started thread has prepared its looper. The guard is on the
     * thread, so this setup is attempted at most once.
     */
    private void initThreadHandler() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(THREAD_NAME);
            mHandlerThread.start();
            if (mHandlerThread.getLooper() != null) {
                mThreadHandler = new Handler(mHandlerThread.getLooper());
            }
        }
    }

    private void initHandler() {
        initMainHandler();
        initThreadHandler();
    }

    /**
     * Wraps each task so that its completion hands the next queued task to the pool. mActive is
     * non-null while a task is queued to or running on the pool, and mTasks holds the tasks still
     * waiting.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;
        private Executor mExecutor = null;

        public SerialExecutor(Executor executor) {
            mExecutor = executor;
        }
        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally block keeps the chain moving even when a task throws;
                        // without it, one failing task would leave every later task queued
                        // forever.
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A new chain is started only when nothing is in flight; otherwise the running task's
            // finally block will pick up this one.
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * This is synchronized on the same monitor as execute, so polling the queue and updating
         * mActive cannot interleave with an offer. An empty queue sets mActive to null, and the
         * next execute then restarts the chain.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                if (mExecutor != null) {
                    mExecutor.execute(mActive);
                }
            }
        }
    }
}
