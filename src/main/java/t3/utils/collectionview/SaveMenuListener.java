/*
 * Rebuilds the given menu each time it opens. The menu ends up with two push items, whose
 * selection calls back into the owning tab to save the current query in place or as a new query.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the Save query menu when it opens: save, and save as a new query.
 */
class SaveMenuListener extends MenuAdapter {

    final CollectionTabBase tab;
    final Menu menu;

    SaveMenuListener(final CollectionTabBase tab, final Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        // Old items are disposed first; without this, every opening would append another pair of
        // entries.
        for (final MenuItem item : menu.getItems()) {
            item.dispose();
        }
        final MenuItem save = new MenuItem(menu, SWT.PUSH);
        save.setText("Save Query");
        save.addListener(SWT.Selection, ev -> tab.saveQueryAction());
        final MenuItem saveAs = new MenuItem(menu, SWT.PUSH);
        saveAs.setText("Save Query As...");
        saveAs.addListener(SWT.Selection, ev -> tab.saveAsNewQuery());
    }
}
