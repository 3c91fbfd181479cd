package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import app.eldanex.gui.AppWindow;

/**
 * Runs the tab's action when the tab is clicked.
 */
class TabClickListener extends MouseAdapter {

    final Runnable onClick;
    final LabeledTab tab;

    TabClickListener(LabeledTab tab, Runnable onClick) {
        this.tab = tab;
        this.onClick = onClick;
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if (AppWindow.getInstance().isVisible()) {
            AppWindow.getInstance().setVisible(false);
        } else {
            // If you select a tab when collapsed, visually indicate user is inside tab.
            if (AppWindow.getInstance().getNavigator().isCollapsed()) {
                tab.setSelected(true);
            }
            onClick.run();
            tab.redraw();
        }
    }
}
