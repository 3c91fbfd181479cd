package t3.eldanex.gui.index.editing;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.document.Field2;

/**
 * Edits the whole-number value of a field row, e.g. a text index weight, and then runs the
 * callback. Text that is not a number from 1 to 99999 is ignored.
 */
public class ColumnEditingSupport extends EditingSupport {

    private final TextCellEditor editor;
    private final Consumer<Void> onChange;

    public ColumnEditingSupport(ColumnViewer viewer, Consumer<Void> onChange) {
        super(viewer);
        this.onChange = onChange;
        editor = new TextCellEditor((Composite) viewer.getControl());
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
        return String.valueOf(((Field2) element).getValue());
    }

    @Override
    protected void setValue(Object element, Object value) {
        try {
            int number = Integer.parseInt(String.valueOf(value).trim());
            if (number > 0 && number < 100000) {
                ((Field2) element).setValue(number);
                getViewer().update(element, null);
                onChange.accept(null);
            }
        } catch (NumberFormatException e) {
            // not a number: the old value stays
        }
    }
}
