/*
 * Opens the preferences on the IntelliShell tab when the gear item is selected, after which the
 * panel reloads its stored key.
 */
package t3.eldanex.gui.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SettingsListener extends SelectionAdapter {
    final AiHelperPanel panel;

    SettingsListener(AiHelperPanel panel2) {
        panel = panel2;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        panel.openSettings();
    }
}
