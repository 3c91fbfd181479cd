/*
 * Captures keystrokes for AddShortcutDialog. Each press overwrites the dialog's shortcut and its
 * label and disables OK. A release enables OK and recomputes conflicts only if the captured stroke
 * is complete.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

import t3.utils.actions.KeyStroke;

class ShortcutKeyListener implements KeyListener {

	final AddShortcutDialog dialog;

	ShortcutKeyListener(AddShortcutDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		final KeyStroke incomingKey = KeyStroke.fromKeyEvent(e);
		
		dialog.shortcut = incomingKey;

		// Disabling on every press means pressing a further key revokes confirmation until that
		// new stroke is released as complete.
		dialog.getButton(IDialogConstants.OK_ID).setEnabled(false);
		dialog.shortcutText.setText(dialog.shortcut.getLabel());
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (dialog.shortcut != null && dialog.shortcut.isComplete()) {
			dialog.getButton(IDialogConstants.OK_ID).setEnabled(true);
			dialog.refreshConflicts();
		}		
	}
}
