/*
 * Timer task that hides the application window when run, then cancels its own Timer so that
 * Timer's background thread ends after this single task.
 */
package t3.eldanex.gui.resources;

import java.util.Timer;
import java.util.TimerTask;

import app.eldanex.gui.AppWindow;

class CloseTimerTask extends TimerTask {
    final Timer timer;
    final FloatingWindow floatingWindow;

    CloseTimerTask(FloatingWindow floatingWindow, Timer timer) {
        this.floatingWindow = floatingWindow;
        this.timer = timer;
    }

    @Override
    public void run() {
        AppWindow.getInstance().setVisible(false);
        timer.cancel();
    }
}
