/*
 * Builds a new context menu for the tab under the pointer on each event. Each entry is enabled by
 * the tab's state and calls a TabManager close, split or detach method, and the menu is disposed
 * once it hides.
 */
package t3.utils.ao.tabs;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The context menu of a tab: close it, the others or all, split it off to the right or below, or
 * move it to a new window.
 */
class TabMenuListener implements Listener {

    private final TabManager owner;
    private final DockTabFolder folder;

    TabMenuListener(final TabManager owner, final DockTabFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public void handleEvent(final Event event) {
        // The event point is in display coordinates, so toControl maps it into the folder before
        // the hit test; off any tab, the event is left untouched.
        final DTabItem tab = folder.getTabAt(folder.toControl(event.x, event.y));
        if (tab == null) {
            return;
        }
        event.doit = false;
        final Menu menu = new Menu(folder);
        // Disposal waits for asyncExec because Hide can come before the chosen item's Selection,
        // and disposing at once would lose that selection.
        menu.addListener(SWT.Hide, e -> folder.getDisplay().asyncExec(menu::dispose));
        final DTabItem[] others = Arrays.stream(folder.getTabs()).filter(t -> t != tab).toArray(DTabItem[]::new);
        add(menu, "&Close", tab.getShowClose(), () -> TabManager.closeTabs(new DTabItem[] {tab}));
        add(menu, "Close &Others", others.length > 0, () -> TabManager.closeTabs(others));
        add(menu, "Close &All", true, () -> TabManager.closeTabs(folder.getTabs()));
        new MenuItem(menu, SWT.SEPARATOR);
        // Only closable tabs that already have content can move; a split also needs another tab to
        // stay behind, so a folder holding one tab disables both split entries.
        final boolean movable = tab.isClosable() && tab.getTabControl() != null;
        add(menu, "Split &Right", movable && folder.getItemCount() > 1, () -> owner.splitTab(tab, SWT.HORIZONTAL));
        add(menu, "Split &Down", movable && folder.getItemCount() > 1, () -> owner.splitTab(tab, SWT.VERTICAL));
        add(menu, "Move to &New Window", movable, () -> owner.detachTab(tab, null));
        menu.setLocation(event.x, event.y);
        menu.setVisible(true);
    }

    private static void add(final Menu menu, final String text, final boolean enabled, final Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }
}
