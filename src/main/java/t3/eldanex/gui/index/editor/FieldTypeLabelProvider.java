/*
 * Supplies the field type column's text by mapping a Field2 row's stored value back to a
 * FieldType2 and showing its description. Rows that are not Field2, or whose value matches no
 * type, show an empty string.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.index.common.FieldType2;
import t3.utils.document.Field2;

class FieldTypeLabelProvider extends ColumnLabelProvider {
    final IndexFieldsPanel panel;

    FieldTypeLabelProvider(final IndexFieldsPanel p) {
        this.panel = p;
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof Field2) {
            final Field2 field = (Field2) element;

            final FieldType2 type = FieldType2.fromValue(field.getValue());
            if (type == null) {
                return "";
            }

            return type.getDescription();
        }
        return "";
    }
}
