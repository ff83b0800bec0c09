package app;

/**
 * A Thread subclass that keeps a static count of how many instances
 * are currently running. The count is incremented at the beginning
 * of {@link #run()} and decremented when the wrapped task completes.
 *
 * <p>The static factory {@link #create(Runnable)} returns a new
 * TrackedThread whose {@code run()} method delegates to the supplied
 * {@code task}. After {@code start()} is invoked on the returned Thread,
 * the static {@link #runningCount} is incremented for the duration of
 * the task's run.
 *
 * <p>The counter is a plain {@code public static int}; updates to it are made while holding the class lock.
 */
public final class TrackedThread extends Thread {
    /** The runnable task to execute. Set via constructor. */
    Runnable task;
    /** Number of currently-running TrackedThread instances. */
    public static int runningCount;

    /**
     * Creates a thread that will run the given task.
     *
     * @param task the runnable whose {@code run()} this thread will invoke
     */
    public TrackedThread(Runnable task) {
        this.task = task;
    }

    /**
     * Factory method to obtain a new TrackedThread wrapping the supplied
     * Runnable. The returned Thread is not started; the caller must
     * invoke {@code start()} to begin execution.
     *
     * @param task the runnable to delegate to
     * @return a new TrackedThread instance
     */
    public static Thread create(Runnable task) {
        return new TrackedThread(task);
    }

    /**
     * The run method delegates to the stored {@link #task}. The static
     * {@link #runningCount} is incremented at start and decremented at
     * end of execution.
     */
    public final void run() {
        // The count covers only the time spent inside run(); a thread that is created but not yet
        // started is not counted.
        synchronized (TrackedThread.class) {
            runningCount++;
        }
        try {
            // A null task makes the thread do nothing except raise and lower the count.
            if (task != null) {
                task.run();
            }
        } finally {
            // The count is lowered even if task.run() throws.
            synchronized (TrackedThread.class) {
                runningCount--;
            }
        }
    }
}
