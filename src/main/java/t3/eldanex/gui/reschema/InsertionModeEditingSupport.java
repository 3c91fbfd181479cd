/*
 * Edits a unit row's insertion mode with a read-only combo of the modes' labels in declaration
 * order, so a combo index equals a mode's ordinal.
 */
package t3.eldanex.gui.reschema;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;

/**
 * Picks a unit's insertion mode from a list.
 */
class InsertionModeEditingSupport extends EditingSupport
{
	final ReschemaTab tab;

	InsertionModeEditingSupport(ReschemaTab tab, TreeViewer viewer)
	{
		super(viewer);
		this.tab = tab;
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return new ComboBoxCellEditor(((TreeViewer) getViewer()).getTree(),
				Arrays.stream(InsertionMode.values()).map(InsertionMode::toString).toArray(String[]::new), SWT.READ_ONLY);
	}

	@Override
	protected boolean canEdit(Object element)
	{
		return true;
	}

	@Override
	protected Object getValue(Object element)
	{
		// The ordinal is the combo index to preselect; the cast requires every row to be a
		// ResetCategoryListener.
		return ((ResetCategoryListener) element).getDefinition().getInsertionMode().ordinal();
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		var index = (Integer) value;
		// A negative index means no item was chosen, and the mode is left unchanged.
		if (index < 0)
			return;
		((ResetCategoryListener) element).getDefinition().setInsertionMode(InsertionMode.values()[index]);
		getViewer().update(element, null);
		// The row is redrawn first so its cell shows the new label, then the tab is notified of
		// the change.
		tab.onChanged();
	}
}
