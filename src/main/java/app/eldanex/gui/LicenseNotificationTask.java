package app.eldanex.gui;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Shell;

/**
 * The licence notification check of the window's timer: refreshes the notification area on the UI
 * thread while the window is open.
 */
class LicenseNotificationTask extends TimerTask {

    private final AppWindow window;

    LicenseNotificationTask(AppWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        Shell shell = window.getShell();
        if (!shell.isDisposed()) {
            shell.getDisplay().asyncExec(() -> {
                if (!shell.isDisposed()) {
                    window.updateNotificationArea();
                }
            });
        }
    }
}
