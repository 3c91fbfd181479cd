/*
 * Shows a two-entry pop-up menu of migration directions, one per direction between SQL and Mongo,
 * when its toolbar item is selected. Clicks are ignored while the item is disabled. The event
 * detail is not checked, so any selection opens the menu. The last menu is kept in a field and
 * disposed before the next one is built. The menu normally drops below the item, but on Mac, near
 * the shell's right edge, it is aligned to the toolbar's right end.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.Platform;
import t3.utils.ToolItemKind;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;

class MigrationDropdownAdapter extends SelectionAdapter
{
    final ToolItem toolItem;
    final ToolBar toolBar;
    /**
     * Holds the most recently built pop-up, which stays alive until the next click disposes it.
     */
    private Menu menu;

    MigrationDropdownAdapter(ToolItem item, ToolBar toolBar)
    {
        this.toolItem = item;
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        // A disabled item opens no menu and leaves any previous menu untouched.
        if (toolItem.getEnabled() == false)
        {
            return;
        }

        // A new pop-up menu is built on every click; the previous one is disposed first.
        if (menu != null && !menu.isDisposed())
        {
            menu.dispose();
        }
        menu = new Menu(GlobalToolbarManager.appWindow.getShell(), SWT.POP_UP);

        MenuItem sqlToMongoItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        sqlToMongoItem.setText(ToolItemKind.SQLTOMONGO.getName());
        sqlToMongoItem.setToolTipText(ToolItemKind.SQLTOMONGO.getToolTipText());
        // Both item listeners receive this adapter.
        sqlToMongoItem.addSelectionListener(new SqlToMongoSelectionAdapter(this));

        MenuItem mongoToSqlItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        mongoToSqlItem.setText(ToolItemKind.MONGOTOSQL.getName());
        mongoToSqlItem.setToolTipText(ToolItemKind.MONGOTOSQL.getToolTipText());
        mongoToSqlItem.addSelectionListener(new MongoToSqlSelectionAdapter(this));

        // on Mac, a menu that would run past the right edge of the shell is aligned to the toolbar's right end
        if (Platform.isMac() && (toolItem.getBounds().x + toolItem.getBounds().width + WidgetUtils.scale(25)) > GlobalToolbarManager.appWindow.getShell().getBounds().width)
        {
            // The GC exists only to measure the width of the item name in the status label's font,
            // and it is disposed right after the point is computed.
            GC gc = new GC(GlobalToolbarManager.appWindow.getStatusLabel());
            int boldnessIndex = gc.stringExtent(ToolItemKind.SQLTOMONGO.getName()).x;
            Rectangle rect = toolBar.getBounds();
            // The x coordinate is the toolbar's right end minus the text width minus 40, and y is
            // the toolbar height with no platformMargin. For example, x 0, width 800 and text
            // width 90 give x 670.
            org.eclipse.swt.graphics.Point pt = new Point(rect.x + rect.width - boldnessIndex - 40, rect.height);
            gc.dispose();
            pt = toolBar.toDisplay(pt);
            menu.setLocation(pt.x, pt.y);
            menu.setVisible(true);
        }
        else
        {
            // The default placement is under the item's left edge, offset by platformMargin.
            Rectangle rect = toolItem.getBounds();
            Point pt = new Point(rect.x, rect.height + GlobalToolbarManager.platformMargin);
            pt = toolBar.toDisplay(pt);
            menu.setLocation(pt.x, pt.y);
            menu.setVisible(true);
        }
    }
}
