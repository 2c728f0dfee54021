/*
 * Wraps a ThreadPoolExecutor that runs outbound email tasks. Two instances are built together as
 * enum constants when QueueType is first used, and only the email queue is reachable from outside.
 * Pool sizes come from the outboundemail app settings, read in a static block before the enum
 * builds the pools. The custom TaskQueue takes a task only while it holds at most one, so the
 * executor adds threads up to the maximum instead of queueing. Once it is at the maximum, the
 * rejection handler puts the task into the queue directly.
 */
package com.syratec.outboundemail.service;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OETaskService implements OEBaseService<Runnable> {

    private static int MIN_THREADS = 5;
    private static int MAX_THREADS = 100;
    private static final long THREAD_KEEP_ALIVE = 120 * 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(OETaskService.class);
		
    static {
        // This runs before any pool is built, because QueueType initializes only on first use,
        // after this class.
        SccAppConfig sccAppConfig = SccAppContextUtil.getService(SccAppConfigService.class).getAppSvcSetting("outboundemail");
        MIN_THREADS = sccAppConfig.getInt("taskminthreads", MIN_THREADS);
        MAX_THREADS = sccAppConfig.getInt("taskmaxthreads", MAX_THREADS);
    }
		
    private ThreadPoolExecutor service = null;

    private OETaskService(ThreadInfo ti) {
        LOGGER.debug("Creating new task service for {}", ti.threadName);	
        this.service = newService(ti);
        MetricMonitorRegistry.initMetrics(this.service, ti.threadName);
    }

    private enum QueueType {
        // Queue to hold emails waiting to send out
        EMAIL_QUEUE (0, new OETaskService(newThreadInfo("SccProcessor_0-", MIN_THREADS, MAX_THREADS, THREAD_KEEP_ALIVE))),
        OMNI_QUEUE (1, new OETaskService(newThreadInfo("SccProcessor_1-", MIN_THREADS, MAX_THREADS, THREAD_KEEP_ALIVE)));

        final OETaskService queue;

        QueueType(int type, OETaskService queue) {
            this.queue = queue;
        }

        public OETaskService getQueue() {
            return queue;
        }
    }

    public static OETaskService getEmailQueueInstance() {
        return QueueType.EMAIL_QUEUE.getQueue();
    }

    @Override
    public void execute(Runnable task) {
        this.service.execute(task);
    }

    /**
     * Waits at most 500 ms for running tasks without forcing them to stop; a second call does
     * nothing because service is then null.
     */
    public void shutdown() {
        try {
            if (this.service != null) {
                this.service.shutdown();
                this.service.awaitTermination(500, TimeUnit.MILLISECONDS);
                this.service = null;
            }
        } catch (Exception ex) {
            LOGGER.error("TaskService.shutdown - Exception in ", ex);
        }
    }
		
    private ThreadPoolExecutor newService(ThreadInfo ti) {
        ThreadPoolExecutor service = new ThreadPoolExecutor(
            ti.getMinThreads(), 
            ti.getMaxThreads(), 
            ti.getThreadKeepAliveMs(),
            TimeUnit.MILLISECONDS, 
            new TaskQueue(), 
            new DefaultThreadFactory(ti));
	// Reached when the pool is at its maximum thread count and TaskQueue refused the task. put
	// does not go through the overridden offer, and the queue is unbounded, so the task is queued
	// at once. After shutdown the task is not queued.
	service.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
	        try {
	            if (!executor.isShutdown()) {
                          executor.getQueue().put(r);
	            }
	        } catch (InterruptedException e) {
	            // Restores the interrupt flag so that callers of the submitting thread can see it.
	            Thread.currentThread().interrupt();
	        }
            }
        });			
        return service;
    }
		
    private class DefaultThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public DefaultThreadFactory(ThreadInfo ti) {
            SecurityManager securityManager = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread creating the pool.
            group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = ti.getThreadName(); 
        }

        @Override
        public Thread newThread(Runnable runnable) {
            StringBuilder sb = new StringBuilder(namePrefix);
            sb.append(threadNumber.getAndIncrement());
            //Reset just in case we wrap around.
            threadNumber.compareAndSet(MAX_THREADS + 1, 1);
            Thread thread = new Thread(group, runnable, sb.toString(), 0);
            // New threads inherit daemon status and priority from the creating thread, so both are
            // forced to non-daemon and normal priority.
            if (thread.isDaemon()) {
		thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
		thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }

    @SuppressWarnings("serial")
    private class TaskQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean offer(Runnable e) {
            // ThreadPoolExecutor queues a task only when offer succeeds, and adds a thread above
            // the core size when it fails. Example: with 5 core threads busy and 2 tasks queued,
            // the next task is refused here, so a sixth thread starts.
            if (size() <= 1) {
                return super.offer(e);
            } else {
                return false;
            }
        }
    }
		
    private static ThreadInfo newThreadInfo(String threadNamePrefix, int minThreads, int maxThreads, long thredKeepAliveMs) {
        return new ThreadInfo(threadNamePrefix, minThreads, maxThreads, thredKeepAliveMs);
    }
		
		private static class ThreadInfo {
			
			private String threadName;
			private int minThreads;
			private int maxThreads;
			private long threadKeepAliveMs = THREAD_KEEP_ALIVE;
			
			public ThreadInfo(String threadName, int minThreads, int maxThreads, long threadKeepAliveMs) {
				this.threadName = threadName;
				this.minThreads = minThreads;
				this.maxThreads = maxThreads;
				this.threadKeepAliveMs = threadKeepAliveMs;
			}

			public String getThreadName() {
				return threadName;
			}

			public int getMinThreads() {
				return minThreads;
			}

			public int getMaxThreads() {
				return maxThreads;
			}

			public long getThreadKeepAliveMs() {
				return threadKeepAliveMs;
			}
		}
}
