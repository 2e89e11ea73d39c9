/*
 * Factory methods for thread pools from java.util.concurrent: single-thread, cached, scheduled and
 * fixed-size executors. One single-thread executor is created lazily, kept in a static field and
 * returned on later calls. The named scheduled variant passes a private thread factory, so its
 * threads carry numbered names, are non-daemon and run at normal priority.
 */
package com.qihoo.antispam.holmes.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池创建工具类
 */
public class ExecutorHelper {
	
	/**
	 * Holds the executor that getSharedExecutor returns. Being private, it is only assigned there.
	 */
	private static ExecutorService sharedExecutor = null; 

    public static ExecutorService createSingleThreadExecutor()
    {
        return Executors.newSingleThreadExecutor();
    }
    
    public static ExecutorService getSharedExecutor()
    {
    	if (null==sharedExecutor) {
    		sharedExecutor = createSingleThreadExecutor();
		}
    	return sharedExecutor;
    }

    public static ExecutorService createCachedExecutor() {
        return Executors.newCachedThreadPool();
    }

    public static ScheduledExecutorService createScheduledExecutor(int corePoolSize) {
        return Executors.newScheduledThreadPool(corePoolSize);
    }

    public static ScheduledExecutorService createNamedScheduledExecutor(int corePoolSize) {
        return new ScheduledThreadPoolExecutor(corePoolSize,
                        new NamedThreadFactory());
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each new factory takes the next pool number: the first factory names threads
         * ...-pool-1-thread-N and the second ...-pool-2-thread-N.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        /**
         * Per-factory counter starting at 1, so threads of one pool are numbered 1, 2, 3 in
         * creation order.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(
                        1);
        private final ThreadGroup group;
        private final String namePrefix;

        NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread that constructs the factory.
            group = (s != null) ? s.getThreadGroup() : Thread
                            .currentThread().getThreadGroup();
            namePrefix = "holmes" + "-pool-"
                            + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM choose its default.
            Thread t = new Thread(group, r, namePrefix
                            + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset here.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    public static ExecutorService createFixedExecutor(int nThreads) {
        // Core and maximum size are both nThreads with no keep-alive, and the queue is unbounded,
        // so extra tasks wait in the queue instead of starting more threads.
        return new ThreadPoolExecutor(nThreads, nThreads, 0L,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue());
    }
}
