/*
 * Subclasses supply the options for a row, its current choice, how a choice is applied and how
 * each option is labelled; this class wires them into a read-only combo editor.
 */
package t3.utils.docking;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a cell by choosing one of a fixed set of options from a drop-down list.
 */
public abstract class CellEditorSupport extends EditingSupport {

    protected CellEditorSupport(ColumnViewer viewer) {
        super(viewer);
    }

    protected abstract Object[] getOptions(Object element);

    protected abstract Object getSelectedOption(Object element);

    protected abstract void applyOption(Object element, Object option);

    protected abstract String getOptionLabel(Object option);

    @Override
    protected CellEditor getCellEditor(Object element) {
        // A new editor is built for each edit on the viewer's control, which must be a Composite;
        // READ_ONLY keeps the user to the listed options.
        ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor((Composite) getViewer().getControl(), SWT.READ_ONLY);
        editor.setContentProvider(ArrayContentProvider.getInstance());
        editor.setLabelProvider(LabelProvider.createTextProvider(this::getOptionLabel));
        editor.setInput(getOptions(element));
        return editor;
    }

    @Override
    protected Object getValue(Object element) {
        return getSelectedOption(element);
    }

    @Override
    protected void setValue(Object element, Object value) {
        // A null value, as when nothing was picked, leaves the row unchanged instead of reaching
        // applyOption.
        if (value != null) {
            applyOption(element, value);
        }
    }
}
