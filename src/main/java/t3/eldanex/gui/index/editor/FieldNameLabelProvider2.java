/*
 * Returns the weights table's name-column text: the Field2 name, or an empty string for an element
 * that is not a Field2.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.Field2;

class FieldNameLabelProvider2 extends ColumnLabelProvider {
    final TextIndexOptions owner;
    FieldNameLabelProvider2(TextIndexOptions textIndexOptions) {
        this.owner = textIndexOptions;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof Field2)) {
            return "";
        }
        return ((Field2) element).getName();
    }
}
