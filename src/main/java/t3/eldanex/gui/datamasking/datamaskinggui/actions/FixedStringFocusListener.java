/*
 * When the fixed-string editor's text field loses focus while empty or holding only whitespace,
 * puts AppWindow.DEFAULT_FIXED_STRING back into it.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AppWindow;

class FixedStringFocusListener extends FocusAdapter {

    final FixedStringEditor owner;

    FixedStringFocusListener(FixedStringEditor minMaxEditor) {
        owner = minMaxEditor;
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (StringUtils.isBlank(owner.substitutionText.getText())) {
            owner.substitutionText.setText(AppWindow.DEFAULT_FIXED_STRING);
        }
    }
}
