/*
 * Selection listener that asks the document host to split its currently selected tab, passing 256
 * as the second argument.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InsertTypeListener256 extends SelectionAdapter {
    final MainMenuBuilder outer;

    InsertTypeListener256(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.documentHost.splitTab(outer.documentHost.getSelectedTab(), 256);
    }
}
