/*
 * Handles the upgrade toolbar item by branching on the current license. A license that can switch
 * to free asks for confirmation, shows the license flow, then pauses the trial if the license
 * check still fails. A trial license is paused at once. Any other license just shows the license
 * flow. Each branch first hides the tooltip and logs the click.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import t3.common.license.dialog.SwitchToFreeDialog;
import t3.eldanex.mongodb.app.AppStartup;
import t3.utils.AppInfo;
import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class UpgradeSelectionAdapter extends SelectionAdapter
{
    final LicenseManager trialState;
    UpgradeSelectionAdapter(LicenseManager manager)
    {
        this.trialState = manager;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        License license = AppInfo.getLicense();

        if (license.canSwitchToFree())
        {
            GlobalToolbarManager.hideTooltip();
            ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.GO_TO_FREE.getId());
            // If the user declines the confirmation, the handler stops here and nothing changes
            // beyond the logged click.
            if (!SwitchToFreeDialog.confirmSwitch(GlobalToolbarManager.appWindow.getShell()))
            {
                return;
            }
            AppStartup.maybeShowLicense(GlobalToolbarManager.appWindow.getShell(), true, false);
            // The trial is paused only if it is not already paused and the license check still
            // fails after the license flow, so a valid license entered there leaves the trial
            // state as it is.
            if (!trialState.isTrialPaused() && !LicenseCheck.getInstance().isValid())
            {
                trialState.setTrialPaused(true);
                AppInfo.refreshLicense();
                GlobalToolbarManager.appWindow.onLicenseChange();
            }
        }
        else if (license.getStatus().isTrial())
        {
            GlobalToolbarManager.hideTooltip();
            ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.DISABLE_TRIAL.getId());
            trialState.setTrialPaused(true);
            AppInfo.refreshLicense();
            GlobalToolbarManager.appWindow.onLicenseChange();
        }
        else
        {
            GlobalToolbarManager.hideTooltip();
            ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.DISABLE_TRIAL.getId());
            AppStartup.maybeShowLicense(GlobalToolbarManager.appWindow.getShell(), true, false);
        }
    }
}
