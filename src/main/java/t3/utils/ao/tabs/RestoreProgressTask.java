package t3.utils.ao.tabs;

import java.util.Arrays;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows how far the session restore of a tab manager has come, and ends the restore once every
 * tab has its content or was skipped.
 */
class RestoreProgressTask extends TimerTask {

    private final TabManager owner;
    private final Composite restoreUi;

    RestoreProgressTask(final TabManager owner, final Composite restoreUi) {
        this.owner = owner;
        this.restoreUi = restoreUi;
    }

    @Override
    public void run() {
        if (restoreUi.isDisposed()) {
            cancel();
            return;
        }
        restoreUi.getDisplay().asyncExec(() -> {
            if (restoreUi.isDisposed() || owner.isDisposed()) {
                return;
            }
            final DTabItem[] tabs = owner.getAllTabs();
            final long done = Arrays.stream(tabs).filter(t -> t.getTabControl() != null || t.isRestoreSkipped()).count();
            if (done == tabs.length) {
                owner.finishRestore();
            } else {
                owner.restoreProgress.setSelection((int) (done * 100 / tabs.length));
                owner.restoreLabel.setText("Restoring tabs (" + done + " of " + tabs.length + ") ...");
                owner.restoreLabel.getParent().layout();
            }
        });
    }
}
