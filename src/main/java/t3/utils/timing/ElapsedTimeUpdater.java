/*
 * Drives elapsed-time labels from one shared single-thread scheduler. start schedules a task that
 * every 100 ms recomputes the time since the given start and hands it to the label through
 * WidgetUtils.runIfAlive, and stop cancels it. Callers must keep the returned future and pass it
 * to stop, or the task keeps firing.
 */
package t3.utils.timing;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import t3.utils.NamedThread;
import t3.utils.collectionview.ElapsedTimeLabel;
import t3.utils.docking.WidgetUtils;

/**
 * Counts a running query's time up on its label ten times a second until stopped.
 */
public final class ElapsedTimeUpdater {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            NamedThread.threadFactory("ElapsedTime"));

    private ElapsedTimeUpdater() {
    }

    public static ScheduledFuture<?> start(ElapsedTimeLabel label, LocalDateTime start) {
        // The first tick comes after 100 ms, so a label is not updated at the very moment the
        // query starts.
        return TIMER.scheduleAtFixedRate(() -> WidgetUtils.runIfAlive(label,
                () -> label.setElapsed(Duration.between(start, LocalDateTime.now()), true)), 100, 100, TimeUnit.MILLISECONDS);
    }

    public static void stop(ScheduledFuture<?> task) {
        if (task != null) {
            // false lets a tick that is already running finish instead of interrupting it; a null
            // future is ignored.
            task.cancel(false);
        }
    }
}
