package io.elnenia.Utils;

/**
 * cancel only sets a flag, so doWork must check isCancelled() for cancellation to take effect.
 */
public abstract class CancellableThread extends Thread {
    private boolean cancelled;

    public abstract void doWork();

    public CancellableThread(String threadName) {
        super(threadName);
        cancelled = false;
    }

    @Override
    public void run() {
        doWork();
    }

    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public synchronized void cancel(boolean interruptThread) {
        // Only the first call sets the flag and interrupts; later calls do nothing.
        if (!this.cancelled) {
            this.cancelled = true;
            if (interruptThread) {
                interrupt();
            }
        }
    }
}
