/*
 * Builds the options panel that replaces a value with a random string of a chosen length: a text
 * field for at most two digits, first set to AppWindow.DEFAULT_NUMBER_OF_CHARACTERS.
 * getNumberOfCharacters turns the field into an int, falling back to the default when it is blank
 * or does not parse. save stores that count into the rule's RandomStringInfo, and load writes the
 * stored count back as text. A focus listener refills a blank field, and setupControls adds a
 * modify listener that sends METHOD_UPDATE on each edit.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.RandomStringInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import t3.ui.FormControls;
import t3.utils.docking.LayoutDataBuilder;

class RandomStringEditor extends BaseOptionsPanel {

    Text numberText;

    public RandomStringEditor(Composite container, MaskingEvents events) {
        super(container, events, false);

        actionType = MaskingType.MASK_WITH_RANDOM_STRING;

        FormControls.addLabeledControl(this, "Number of characters:", composite -> {
            numberText = new Text(composite, SWT.BORDER);
            // Typing is capped at two characters, so with the digit filter below a typed count is
            // at most 99.
            numberText.setTextLimit(2);
            numberText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            // Only digits may be entered
            numberText.addVerifyListener(e -> {
                // e.text is the text being inserted; for a deletion it is empty, the loop does
                // nothing and the change is allowed.
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (char aChar : chars) {
                    // One non-digit cancels the whole insertion, so pasting "1a" inserts nothing.
                    if (!('0' <= aChar && aChar <= '9')) {
                        e.doit = false;
                        return;
                    }
                }
            });
            numberText.addFocusListener(new RandomStringFocusListener(this));
            numberText.setText(Integer.toString(AppWindow.DEFAULT_NUMBER_OF_CHARACTERS));
            return numberText;
        });
    }

    public int getNumberOfCharacters() {
        String numberVal = numberText.getText();
        // A blank field counts as the default, and its text is left as it is.
        if (StringUtils.isBlank(numberVal)) {
            return AppWindow.DEFAULT_NUMBER_OF_CHARACTERS;
        } else {
            try {
                return Integer.parseInt(numberVal);
            } catch (Exception e) {
                // Only here is a bad value written back: the field is reset to the default, which
                // fires the modify listener once setupControls has run.
                Logger.error(e);
                numberText.setText(Integer.toString(AppWindow.DEFAULT_NUMBER_OF_CHARACTERS));
                return AppWindow.DEFAULT_NUMBER_OF_CHARACTERS;
            }
        }
    }

    @Override
    protected void save(MaskingRule rule) {
        super.save(rule);
        RandomStringInfo info =
                (RandomStringInfo) rule.getOptions().get(actionType);
        // A blank or unparsable field is therefore saved as the default, never as an error.
        info.setNumberOfCharacters(getNumberOfCharacters());
    }

    @Override
    protected void load(MaskingRule rule) {
        super.load(rule);
        RandomStringInfo randomStringInfo = (RandomStringInfo) rule.getOptions().get(actionType);
        int numberOfChars = randomStringInfo.getNumberOfCharacters();
        // The stored count is written back as decimal text; for example, 12 becomes "12".
        numberText.setText(Integer.toString(numberOfChars));
    }

    @Override
    protected void setupControls() {
        numberText.addModifyListener(e -> updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null));
        descriptionLabel.setText("This method replaces the field value with a randomly generated string.");
    }
}
