/*
 * Polls a worker's progress on its own named thread and pushes done and total counts to a client
 * until the work ends or the client stops listening. start creates the monitor and launches the
 * thread, and setProgress can swap the listener later. The monitor keeps running only while the
 * client reports the listener held here as its current one, and both the swap and the check run
 * under the monitor's lock.
 */
package t3.utils.docsview;

import java.util.concurrent.Future;

import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;

public class WorkerProgressMonitor implements Runnable {
    private final ProgressWorker worker;
    private final Future future;
    private final ProgressClient client;
    private ConnectListener progress;

    public static WorkerProgressMonitor start(ProgressClient client, ProgressWorker worker, Future future,
        ConnectListener progress) {
        WorkerProgressMonitor monitor = new WorkerProgressMonitor(client, worker, future, progress);
        (new NamedThread(monitor, "Worker Progress Monitor")).start();
        return monitor;
    }

    private WorkerProgressMonitor(ProgressClient client, ProgressWorker worker, Future future, ConnectListener progress) {
        this.worker = worker;
        this.future = future;
        this.client = client;
        this.progress = progress;
    }

    public synchronized void setProgress(ConnectListener progress) {
        this.progress = progress;
        client.setProgressListener(progress);
    }

    /**
     * Becomes false once the client has moved to another listener, which ends polling.
     */
    private synchronized boolean shouldContinue() {
        return client.isCurrentListener(progress);
    }

    public void run() {
        Logger.debug("Worker progress monitor thread started: client=" + client + " worker=" + worker);

        try {
            // Waits 250 ms before the first poll, then polls every 500 ms.
            Thread.sleep(250L);

            while(!Thread.currentThread().isInterrupted() &&
                !worker.isFinished() && !future.isCancelled() &&
                !future.isDone() && shouldContinue()) {
                if (worker.hasProgress()) {
                    long done = worker.getProgress();
                    long total = worker.getTotal();

                    // Checked again after the counts are read, so a client that changed listener
                    // in the meantime receives no stale update.
                    if (!shouldContinue()) {
                        return;
                    }

                    client.updateProgress(done, total);
                }

                Thread.sleep(500L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared; other exceptions are only logged at
            // debug level, and in either case the loop ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Logger.debug(e);
        }

        Logger.debug("Worker progress monitor thread terminated: client=" + client + " worker=" + worker);
    }
}
