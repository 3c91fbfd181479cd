/*
 * Returns the weights table's weight-column text, built from the value's toString, such as "5" for
 * an int weight of 5.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.Field2;

class FieldWeightLabelProvider extends ColumnLabelProvider {
    final TextIndexOptions owner;
    FieldWeightLabelProvider(TextIndexOptions textIndexOptions) {
        this.owner = textIndexOptions;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof Field2)) {
            return "";
        }

        // A non-Field2 element and a null value both show as an empty cell.
        Object value = ((Field2) element).getValue();
        if (value != null) {
            return value.toString();
        }

        return "";
    }

}
