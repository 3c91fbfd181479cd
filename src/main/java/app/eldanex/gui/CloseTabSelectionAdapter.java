/*
 * Closes the tab that hosts a TabRestoreErrorPanel when that panel's button is pressed, looking up
 * the tab item at click time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ao.tabs.DTabItem;

class CloseTabSelectionAdapter extends SelectionAdapter
{
    final TabRestoreErrorPanel tab;

    CloseTabSelectionAdapter(TabRestoreErrorPanel tab)
    {
        this.tab = tab;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        DTabItem dti = tab.getTabItem();

        // If the panel has no tab item, the click does nothing.
        if (dti != null)
        {
            dti.close(true);
        }
    }
}
