/*
 * Selection listener that forwards each event to a new RefreshDataListener built on the same menu
 * builder, so both entry points share one refresh path.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshTabListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    RefreshTabListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        new RefreshDataListener(outer).widgetSelected(event);
    }
}
