/*
 * Keeps the disable radio button the inverse of the enable button, and runs onEnable only when the
 * enable button ends up selected; unlike the disable path, no confirmation is asked.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class EnableTrialListener extends SelectionAdapter {

	private final TrialPanel panel;
	private final Button disableButton;
	private final Button enableButton;
	private final Runnable onEnable;

	EnableTrialListener(final TrialPanel panel, final Button disableButton, final Button enableButton, final Runnable onEnable) {
		this.panel = panel;
		this.disableButton = disableButton;
		this.enableButton = enableButton;
		this.onEnable = onEnable;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		this.disableButton.setSelection(!this.enableButton.getSelection());
		// A deselection event also arrives here but does not run onEnable.
		if (this.enableButton.getSelection()) {
			this.onEnable.run();
		}
	}

}
