/*
 * Lets the source cell of the unit table be edited as text. getValue shows SourceSpec.toString,
 * and setValue splits the entry at its first dot into a new SourceSpec that keeps the old
 * connection id, then refreshes the row and notifies the tab.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Edits a unit's source as "database.collection" on the same connection.
 */
class SourceEditingSupport extends EditingSupport
{
	final ReschemaTab tab;

	SourceEditingSupport(ReschemaTab tab, TreeViewer viewer)
	{
		super(viewer);
		this.tab = tab;
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return new TextCellEditor(((TreeViewer) getViewer()).getTree());
	}

	@Override
	protected boolean canEdit(Object element)
	{
		return true;
	}

	@Override
	protected Object getValue(Object element)
	{
		return ((ResetCategoryListener) element).getDefinition().getSource().toString();
	}

	/** Text without a dot, or with an empty part, is ignored. */
	@Override
	protected void setValue(Object element, Object value)
	{
		var text = ((String) value).trim();
		var dot = text.indexOf('.');
		// dot is -1 when there is no dot, 0 for ".coll" and the last index for "db."; "db.a.b"
		// passes, with collection "a.b".
		if (dot <= 0 || dot == text.length() - 1)
			return;
		var definition = ((ResetCategoryListener) element).getDefinition();
		definition.setSource(new SourceSpec(definition.getSource().getId(), text.substring(0, dot), text.substring(dot + 1)));
		getViewer().update(element, null);
		tab.onChanged();
	}
}
