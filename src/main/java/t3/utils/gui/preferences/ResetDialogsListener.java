/*
 * Handles the page's reset button: it clears the stored warning suppressions, sets the trial
 * node's never-ask flag back to false and saves that node, then confirms with an info dialog.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;

class ResetDialogsListener extends SelectionAdapter {

    final Shell shell;
    final GeneralPreferencesPage2 owner;

    ResetDialogsListener(GeneralPreferencesPage2 owner, Shell shell) {
        this.owner = owner;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        AppSettings.getInstance().getWarnings().reset();

        // The flag is put before save() so that the saved node holds false.
        SettingsKey settingsKey = SettingsRegistry.getInstance().node("TrialSettings");
        settingsKey.put("trialNeverAsk", false);
        settingsKey.save();

        MessageDialogs.showInfo(shell, "Reset Dialog & Warnings",
                "All dialogs && warnings with \"Don't show this message again\" are reset.");
    }
}
