/*
 * Provides one shared, replaceable thread factory; the field is volatile, so a factory set on one
 * thread is used by newThread on other threads.
 */
package core;

import java.util.concurrent.*;

public class WorkerThreads {
    public static final WorkerThreads shared = new WorkerThreads();
    private volatile ThreadFactory factory = Executors.defaultThreadFactory();

    public void setThreadFactory(ThreadFactory factory) { this.factory = factory; }
    public Thread newThread(Runnable task) { return factory.newThread(task); }
}
