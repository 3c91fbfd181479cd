/*
 * When the random-string editor's count field loses focus while blank, writes
 * AppWindow.DEFAULT_NUMBER_OF_CHARACTERS back into it as text, the same value
 * getNumberOfCharacters uses for a blank field.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AppWindow;

class RandomStringFocusListener extends FocusAdapter {

    final RandomStringEditor owner;

    RandomStringFocusListener(RandomStringEditor minMaxEditor) {
        owner = minMaxEditor;
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (StringUtils.isBlank(owner.numberText.getText())) {
            owner.numberText.setText(Integer.toString(AppWindow.DEFAULT_NUMBER_OF_CHARACTERS));
        }
    }
}
