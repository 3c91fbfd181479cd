/*
 * Toolbar handler that runs the tab's enabled units and then logs the action for analytics.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.analytics.ActivityLogger;

class RunEnabledUnitsListener
        extends SelectionAdapter {
    final DataMaskingTab owner;

    RunEnabledUnitsListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        owner.runEnabledUnits();
        // Logged after the run attempt, even when validation or confirmation stopped it.
        ActivityLogger.INSTANCE.logRunTaskUnits("Data Masking Tab", "Run enabled units", false);
    }
}
