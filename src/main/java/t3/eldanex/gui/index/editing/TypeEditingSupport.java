/*
 * Offers a read-only combo of every FieldType2 description, in enum order, for the key kind of a
 * field row. Combo index and enum ordinal are the same, so getValue maps the field's value to an
 * ordinal through FieldType2.fromValue. setValue maps the chosen index back to a description and
 * passes the Field2 and that description to the callback, which is left to change the field.
 */
package t3.eldanex.gui.index.editing;

import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.index.common.FieldType2;
import t3.utils.document.Field2;

/**
 * Picks the kind of an index key from a combo; the choice goes to the callback as its description.
 */
public class TypeEditingSupport extends EditingSupport {

    private final ComboBoxCellEditor editor;
    private final String[] items;
    private final BiConsumer<Field2, String> onChange;

    public TypeEditingSupport(ColumnViewer viewer, BiConsumer<Field2, String> onChange) {
        super(viewer);
        this.onChange = onChange;
        FieldType2[] types = FieldType2.values();
        items = new String[types.length];
        // values() order fixes the items, so item i is always the constant with ordinal i.
        for (int i = 0; i < types.length; i++) {
            items[i] = types[i].getDescription();
        }
        editor = new ComboBoxCellEditor((Composite) viewer.getControl(), items, SWT.READ_ONLY);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof Field2;
    }

    @Override
    protected Object getValue(Object element) {
        FieldType2 type = FieldType2.fromValue(((Field2) element).getValue());
        // A value with no kind, such as 0 or an unknown string, shows the first item, Ascending.
        return type == null ? 0 : type.ordinal();
    }

    @Override
    protected void setValue(Object element, Object value) {
        int index = (Integer) value;
        // An index outside the items, such as -1 for no selection, changes nothing.
        if (index >= 0 && index < items.length) {
            onChange.accept((Field2) element, items[index]);
            getViewer().update(element, null);
        }
    }
}
