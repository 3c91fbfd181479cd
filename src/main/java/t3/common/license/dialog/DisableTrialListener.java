/*
 * Handles clicks on the trial-disable radio button. Turning the trial off needs confirmation from
 * SwitchToFreeDialog, and a refusal restores the enabled state, so onDisable runs only after the
 * user agrees.
 */
package t3.common.license.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class DisableTrialListener extends SelectionAdapter {

	private final TrialPanel panel;
	private final Button disableButton;
	private final Button enableButton;
	private final Runnable onDisable;

	DisableTrialListener(final TrialPanel panel, final Button disableButton, final Button enableButton, final Runnable onDisable) {
		this.panel = panel;
		this.disableButton = disableButton;
		this.enableButton = enableButton;
		this.onDisable = onDisable;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// SWT also fires this event when the button is deselected; getSelection is then false, and
		// the else branch keeps the enabled state.
		if (this.disableButton.getSelection() && SwitchToFreeDialog.confirmSwitch(this.panel.getShell())) {
			this.enableButton.setSelection(!this.disableButton.getSelection());
			if (this.disableButton.getSelection()) {
				this.onDisable.run();
			}
		} else {
			// Reached on a declined dialog or on deselection; both buttons are forced back to the
			// enabled state.
			this.enableButton.setSelection(true);
			this.disableButton.setSelection(false);
		}

	}

}
