/*
 * Wraps a Runnable in a Thread; the caller must call start, and a null job makes run do nothing.
 */
package game;

/**
 * Thin wrapper that runs a Runnable on a new thread.
 */
public final class ThreadStarter extends Thread {
    Runnable task;

    private ThreadStarter(Runnable job) {
        task = job;
    }

    public static Thread newThread(Runnable job) {
        return new ThreadStarter(job);
    }

    public final void run() {
        if (task != null) {
            task.run();
        }
    }
}
