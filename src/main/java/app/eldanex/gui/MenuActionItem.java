/*
 * Menu entry that adds one text item to a menu with the stored label, enabled flag and optional
 * accelerator. It runs its action when that item is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;

class MenuActionItem implements MenuEntry
{
    private final String label;

    private final boolean enabled;

    /**
     * Zero means no accelerator; any other value is set on the item as its key combination.
     */
    private final int accelerator;

    /**
     * Package-visible so that MenuActionListener can run it.
     */
    final Runnable action;

    public MenuActionItem(final String label, final boolean enabled, final int accelerator, final Runnable action)
    {
        this.label = label;
        this.enabled = enabled;
        this.accelerator = accelerator;
        this.action = action;
    }

    @Override
    public void addTo(final Menu menu)
    {
        final MenuItem item = new AcceleratorMenuItem(menu, SWT.NONE);
        item.setText(this.label);
        item.setEnabled(this.enabled);
        if (this.accelerator != 0)
        {
            item.setAccelerator(this.accelerator);
        }
        // A new listener is created for every item, so adding this entry to two menus gives each
        // item its own listener.
        item.addSelectionListener(new MenuActionListener(this));
    }
}
