/*
 * Selection listener that enables tabs on the AppWindow singleton obtained from getInstance, not
 * through the menu builder it stores.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowOptionsListener2 extends SelectionAdapter {
    final MainMenuBuilder outer;

    ShowOptionsListener2(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        AppWindow.getInstance().setTabsEnabled(true);
    }
}
