/*
 * Handles the data masking toolbar button: it hides the toolbar tooltip, logs the click under the
 * DATAMASKING id, then starts the app window's import action for the DATA_MASKING item type.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.schedule.model.ItemType;
import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class DataMaskingSelectionAdapter extends SelectionAdapter
{
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.DATAMASKING.getId());
        GlobalToolbarManager.appWindow.runImportAction(ItemType.DATA_MASKING);
    }
}
