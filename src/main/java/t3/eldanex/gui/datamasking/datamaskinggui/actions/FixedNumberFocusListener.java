/*
 * When FixedNumberEditor's text loses focus while blank, it is refilled with the default number in
 * Double.toString form such as "3.0"; text that is not blank is left for parsing on save.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

class FixedNumberFocusListener extends FocusAdapter {

	final FixedNumberEditor editor;

	FixedNumberFocusListener(FixedNumberEditor editor_) {
		super();
		editor = editor_;
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (StringUtils.isBlank(editor.valueText.getText())) {
			editor.valueText.setText(Double.toString(PercentageDefaults.defaultNumericValue));
		}

	}

}
