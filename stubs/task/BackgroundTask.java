package task;

/**
 * Replacement for the OkSocket library (not served by Maven Central): work on a thread of its own
 * that cancel() interrupts.
 */
public abstract class BackgroundTask {
    public volatile boolean cancelled;
    private Thread thread;

    public synchronized void start() {
        thread = new Thread(this::execute, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void cancel() {
        cancelled = true;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    protected abstract void execute();
}
