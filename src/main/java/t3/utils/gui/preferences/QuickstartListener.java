package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.AppSettings;

/**
 * Enables the session-restore Quickstart checkbox to follow the Quickstart checkbox, but only when
 * session restore is on. Otherwise the checkbox keeps the disabled state set when the page was
 * built.
 */
class QuickstartListener extends SelectionAdapter {
    final GeneralPreferencesPage page;

    QuickstartListener(final GeneralPreferencesPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        boolean sessionRestoreEnabled = Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore());

        if (sessionRestoreEnabled)
            page.sessionRestoreQuickstartButton.setEnabled(page.quickstartButton.getSelection());
    }

}
