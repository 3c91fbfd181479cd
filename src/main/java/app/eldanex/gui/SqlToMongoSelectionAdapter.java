/*
 * Handles the SQLTOMONGO entry of the migration menu: it hides the toolbar tooltip, logs the click
 * under that kind's id, then starts the app window's import action for the MIGRATION_FROM_SQL item
 * type.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.schedule.model.ItemType;
import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class SqlToMongoSelectionAdapter extends SelectionAdapter
{
    final MigrationDropdownAdapter dropdown;
    SqlToMongoSelectionAdapter(MigrationDropdownAdapter dropdown)
    {
        this.dropdown = dropdown;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.SQLTOMONGO.getId());
        GlobalToolbarManager.appWindow.runImportAction(ItemType.MIGRATION_FROM_SQL);
    }
}
