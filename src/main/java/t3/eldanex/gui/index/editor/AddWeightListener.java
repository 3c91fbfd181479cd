/*
 * Handles the "add weight" action of a text index panel. It reads the field name and the weight
 * text from the owning TextIndexOptions, checks the weight, adds the pair to the weights table and
 * then refreshes the field choices.
 */
package t3.eldanex.gui.index.editor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class AddWeightListener extends SelectionAdapter {
    final TextIndexOptions owner;
    AddWeightListener(TextIndexOptions textIndexOptions) {
        this.owner = textIndexOptions;
    }

    /**
     * A blank field combo makes this a no-op. A blank weight text means weight 1. Any other text
     * must parse to an integer from 1 to 99999, so "0", "100000" or "abc" show the error dialog
     * and add nothing.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Note: we don't test for invalid field names.
        if (StringUtils.isNotBlank(owner.fieldCombo.getText())) {
            int weight;
            try {
                if (StringUtils.isBlank(owner.weightText.getText())) {
                    weight = 1;
                } else {
                    weight = Integer.parseInt(owner.weightText.getText());
                    if (weight <= 0 || weight >= 100000) {
                        MessageDialogs.showError(owner.panel.getShell(), "Invalid field weight", "The weight value must be an integer ranging from 1 to 99999.");
                        return;
                    }
                }
            } catch (NumberFormatException nfe) {
                MessageDialogs.showError(owner.panel.getShell(), "Invalid field weight", "The weight value must be an integer ranging from 1 to 99999.");
                return;
            }

            // addWeight ignores a name already in the table. refreshFieldCombo then drops names
            // that now have a weight from the combo items.
            owner.addWeight(owner.fieldCombo.getText(), weight);
            owner.refreshFieldCombo();
        }
    }
}
