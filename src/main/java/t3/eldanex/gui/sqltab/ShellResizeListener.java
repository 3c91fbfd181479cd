package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import t3.eldanex.gui.tour.SqlTipWindow;

/**
 * Moves the feature tour's tip along when the window moves or changes size.
 */
class ShellResizeListener implements ControlListener {

    final SqlTabPanel panel;

    ShellResizeListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void controlMoved(ControlEvent e) {
        SqlTipWindow.getInstance().refresh();
    }

    @Override
    public void controlResized(ControlEvent e) {
        SqlTipWindow.getInstance().refresh();
    }
}
