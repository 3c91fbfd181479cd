package app.eldanex.gui;

import java.util.TimerTask;

/** Periodically flushes pending updates of the query builder. */
class RefreshTask extends TimerTask {

    final CollectionTab2 tab;

    RefreshTask(final CollectionTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        // Runs on the timer thread. With false, nothing is scheduled unless an update is pending.
        tab.flushPendingUpdate(false);
    }
}
