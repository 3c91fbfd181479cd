/*
 * Rebuilds the menu's items every time it opens, so the list follows queries saved or removed
 * since the last opening.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * Fills the Load query menu when it opens: the query manager, then the latest saved queries.
 */
class LoadMenuListener extends MenuAdapter {

    private static final int SHOWN = 10;

    final CollectionTabBase tab;
    final Menu menu;

    LoadMenuListener(final CollectionTabBase tab, final Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        // Disposes the items from the previous opening first; without this each showing would add
        // another copy of the whole list.
        for (final MenuItem item : menu.getItems()) {
            item.dispose();
        }
        final MenuItem manager = new MenuItem(menu, SWT.PUSH);
        manager.setText("Open Saved Queries...");
        manager.addListener(SWT.Selection, ev -> tab.openSavedQueries());
        // Entries appear in the order listSorted returns them, and only the first SHOWN get an
        // item; with 3 saved queries, subList(0, 3) shows all three.
        final java.util.List<HistoryItem> saved = BookmarkManager.QUERIES.listSorted();
        // The separator is added only when at least one saved query follows it.
        if (!saved.isEmpty()) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        for (final HistoryItem query : saved.subList(0, Math.min(SHOWN, saved.size()))) {
            final MenuItem item = new MenuItem(menu, SWT.PUSH);
            // Each entry is cast to JsonText, so the query bookmarks must hold that type; a click
            // passes the item and false to restoreHistory.
            item.setText(((JsonText) query).getDisplayName());
            item.addListener(SWT.Selection, ev -> tab.restoreHistory(query, false));
        }
    }
}
