package app.common.util;

/** Runs a task once, on a thread of its own, after a delay in milliseconds. */
public class DelayedTask extends Thread {
    private final long delay;
    private final Runnable task;

    public DelayedTask(long delay, Runnable task, boolean daemon) {
        this.delay = delay;
        this.task = task;
        setDaemon(daemon);
    }

    @Override public void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        task.run();
    }
}
