/*
 * Handles the trial toolbar item, whose effect depends on the trial state at click time. A paused
 * trial is resumed, then the license is refreshed and the app window is told of the change.
 * Otherwise an unlock features dialog opens over the toolbar's shell. Both paths hide the tooltip
 * and log the click under the kind for the path taken.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;

import t3.common.license.LicenseManager;
import t3.common.license.dialog.UnlockFeaturesDialog;
import t3.utils.AppInfo;
import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class TrialSelectionAdapter extends SelectionAdapter
{
    final LicenseManager trialState;
    final ToolBar toolBar;

    TrialSelectionAdapter(LicenseManager trialState, ToolBar toolBar)
    {
        this.trialState = trialState;
        this.toolBar = toolBar;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        if (trialState.isTrialPaused())
        {
            GlobalToolbarManager.hideTooltip();
            ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.RESUME_TRIAL.getId());
            trialState.setTrialPaused(false);
            AppInfo.refreshLicense();
            GlobalToolbarManager.appWindow.onLicenseChange();
        }
        else
        {
            GlobalToolbarManager.hideTooltip();
            ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.WANT_MORE.getId());
            new UnlockFeaturesDialog(toolBar.getShell()).open();
        }
    }
}
