/*
 * Keeps RandomnessEditor's randomnessFactor equal to the spinner's text on each modification.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class RandomnessSpinnerListener implements ModifyListener {

	final RandomnessEditor editor;

	RandomnessSpinnerListener(RandomnessEditor editor_) {
		editor = editor_;
	}

	@Override
	public void modifyText(ModifyEvent e) {

		updateRandomnessFactor();

	}

	private void updateRandomnessFactor() {

		String val = editor.randomnessSpinner.getText();
		try {
			// Blank text counts as 100; text that fails to parse also sets 100 and resets the
			// spinner to 100.
			editor.randomnessFactor = StringUtils.isBlank(val) ? 100 : Integer.parseInt(val);
		} catch (NumberFormatException e) {

			editor.randomnessFactor = 100;
			editor.randomnessSpinner.setSelection(100);
		}

	}

}
