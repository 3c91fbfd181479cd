/*
 * When RegexEditor's flags field loses focus while empty or holding only whitespace, the default
 * flags are put back, so the field is not left blank after editing.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

class RegexFlagsFocusListener extends FocusAdapter {

	final RegexEditor editor;

	RegexFlagsFocusListener(RegexEditor editor_) {
		super();
		editor = editor_;
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (StringUtils.isBlank(editor.flagsText.getText())) {
			editor.flagsText.setText(PercentageDefaults.defaultFlags);
		}

	}

}
