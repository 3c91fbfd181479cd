/*
 * Opens preferences from the tutorial's Configure button and reloads the stored key.
 */
package t3.eldanex.gui.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConfigureListener extends SelectionAdapter {
	final AiHelperPanel panel;

	ConfigureListener(AiHelperPanel panel2) {
		panel = panel2;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.openSettings();
	}
}
