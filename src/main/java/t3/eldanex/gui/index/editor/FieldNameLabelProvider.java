/*
 * Supplies the field name column's text: a Field2 row shows its name, and anything else shows an
 * empty string. Each call also rebuilds the panel's name combo.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.Field2;

class FieldNameLabelProvider extends ColumnLabelProvider {

    final IndexFieldsPanel panel;

    FieldNameLabelProvider(final IndexFieldsPanel p) {
        this.panel = p;
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof Field2) {
            final Field2 field = (Field2) element;

            panel.refreshFieldCombo();
            return field.getName();
        }
        return "";
    }
}
