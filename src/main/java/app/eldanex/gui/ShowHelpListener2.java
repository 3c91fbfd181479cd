/*
 * Selection listener that toggles the global toolbar through GlobalToolbarManager's static
 * toggleToolBar, without using the event or the stored builder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowHelpListener2 extends SelectionAdapter {
    final MainMenuBuilder outer;

    ShowHelpListener2(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.toggleToolBar();
    }
}
