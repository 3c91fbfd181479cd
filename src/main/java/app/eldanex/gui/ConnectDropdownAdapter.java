/*
 * Handles clicks on the connect toolbar item. It first hides the toolbar tooltip and logs the
 * click. A click on the drop-down arrow builds a throw-away pop-up menu of recent connections and
 * places it just below the item. Any other click opens the connection manager instead.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ConnectionConfig;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.ImageFactory;
import t3.utils.shortcuts.ShortcutHints;

class ConnectDropdownAdapter extends SelectionAdapter
{
    /**
     * Its bounds place the pop-up, while toolBar converts that point to display coordinates.
     */
    final ToolItem toolItem;
    final ToolBar toolBar;

    ConnectDropdownAdapter(ToolItem item, ToolBar toolBar)
    {
        this.toolItem = item;
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.CONNECT.getId());
        // SWT sets detail to ARROW only when the drop-down arrow part of the item is clicked.
        if (e.detail == SWT.ARROW)
        {
            // A new menu is built on each arrow click and no field keeps it, so the hide listener
            // below is what frees it.
            Menu menu = new Menu(GlobalToolbarManager.appWindow.getShell(), SWT.POP_UP);
            menu.addMenuListener(new MenuAdapter()
            {
                @Override
                public void menuHidden(MenuEvent me)
                {
                    // Deferred so that an item selection is delivered before the menu goes away.
                    menu.getDisplay().asyncExec(() -> {
                        if (!menu.isDisposed())
                        {
                            menu.dispose();
                        }
                    });
                }
            });

            // Null entries are dropped so the loop never dereferences one, and a list holding only
            // nulls falls through to the placeholder.
            List<ConnectionConfig> recent = GlobalToolbarManager.appWindow.getController().getRecentConnections().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (recent.isEmpty())
            {
                // A disabled placeholder keeps the pop-up from opening empty.
                MenuItem none = new AcceleratorMenuItem(menu, SWT.PUSH);
                none.setText("No recent connections");
                none.setEnabled(false);
            }
            else
            {
                for (ConnectionConfig connection : recent)
                {
                    AcceleratorMenuItem item = new AcceleratorMenuItem(menu, SWT.PUSH);
                    item.setText(connection.getDisplayName(true));
                    Color color = connection.getAppearance().getColor();
                    // A connection without a colour goes through initialize(), and one with a
                    // colour gets a 16 by 16 swatch as its image.
                    if (color == null)
                    {
                        item.initialize();
                    }
                    else
                    {
                        item.setImage(ImageFactory.colorSwatch(color, 16, 16));
                    }
                    if (connection.getQuickConnectShortcut() != null)
                    {
                        ShortcutHints.applyShortcut(item, connection.getQuickConnectShortcut());
                    }
                    // The listener receives this adapter and the connection the item was built
                    // for.
                    item.addSelectionListener(new RecentConnectionSelectionAdapter(this, connection));
                }
            }

            Rectangle rect = toolItem.getBounds();
            // The point is taken in toolbar coordinates: the item's left edge, and its height plus
            // platformMargin. For example, x 40, height 24 and margin 2 give (40, 26), which
            // toDisplay then turns into the screen point that Menu.setLocation expects.
            Point pt = new Point(rect.x, rect.height + GlobalToolbarManager.platformMargin);
            pt = toolBar.toDisplay(pt);
            menu.setLocation(pt.x, pt.y);
            menu.setVisible(true);
        }
        else
        {
            GlobalToolbarManager.appWindow.getController().showConnectionManager(true);
        }
    }
}
