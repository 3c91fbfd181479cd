/*
 * Handles the "Add field" button by reading the name and type combos of the fields panel, ignoring
 * the click while either is blank or still shows its prompt text, and adding the field to the
 * panel. It then notifies the dialog model, rebuilds the name suggestions and resets the type
 * choice.
 */
package t3.eldanex.gui.index.editor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.index.common.FieldType2;

class AddFieldListener extends SelectionAdapter {
    final IndexDialogModel model;
    final IndexFieldsPanel panel;

    AddFieldListener(final IndexFieldsPanel p, final IndexDialogModel m) {
        this.panel = p;
        this.model = m;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        String fieldNameComboText = panel.fieldCombo.getText();
        String typeComboText = panel.typeCombo.getText();
        if (StringUtils.isBlank(fieldNameComboText) || "Select or type a field name".equals(fieldNameComboText)) {
            return;
        }
        if (StringUtils.isBlank(typeComboText) || "Select type".equals(typeComboText)) {
            return;
        }

        // Translate the "$** (all fields)" entry into the wildcard field name "$**".
        if (fieldNameComboText.equals("$** (all fields)")) {
            fieldNameComboText = "$**";
        }
        panel.addField(fieldNameComboText, FieldType2.fromDescription(typeComboText));

        model.fireIndexInfoChanged();
        // Drops the newly added name from the combo's choices.
        panel.refreshFieldCombo();
        // Puts the type combo back on its first entry, matching its initial state in
        // createControl.
        panel.typeCombo.select(0);
    }
}
