/*
 * When RegexEditor's pattern field loses focus while empty or holding only whitespace, the default
 * pattern is put back, so the field is not left blank after editing.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

class RegexPatternFocusListener extends FocusAdapter {

	final RegexEditor editor;

	RegexPatternFocusListener(RegexEditor editor_) {
		super();
		editor = editor_;
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (StringUtils.isBlank(editor.patternText.getText())) {
			editor.patternText.setText(PercentageDefaults.defaultPattern);
		}

	}

}
