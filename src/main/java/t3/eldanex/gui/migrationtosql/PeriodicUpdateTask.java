package t3.eldanex.gui.migrationtosql;

import java.util.Timer;
import java.util.TimerTask;

import t3.utils.docking.WidgetUtils;

/**
 * Brings the tab title up to date twice a second when a change asked for it; stops with the tab.
 */
class PeriodicUpdateTask extends TimerTask {
    private final MigrationToSqlTab tab;
    private final Timer timer;

    PeriodicUpdateTask(MigrationToSqlTab tab, Timer timer) {
        this.tab = tab;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (tab.isDisposed()) {
            timer.cancel();
        } else {
            WidgetUtils.runIfAlive(tab, tab::refreshIfPending);
        }
    }
}
