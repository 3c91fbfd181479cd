/*
 * Edits only a unit's first target from the table cell. getValue joins the stored names with a
 * dot, and setValue splits the entry, keeps the connection id and replaces the first list entry
 * with a new TargetSpec.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Edits a unit's first target as "database.collection" (either part may stay blank: the
 * source's name) on the same connection.
 */
class TargetEditingSupport extends EditingSupport
{
	final ReschemaTab tab;

	TargetEditingSupport(ReschemaTab tab, TreeViewer viewer)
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
		// Units without a target can't be edited, which keeps get(0) and set(0) below in range.
		return !((ResetCategoryListener) element).getDefinition().getTargets().isEmpty();
	}

	@Override
	protected Object getValue(Object element)
	{
		var target = ((ResetCategoryListener) element).getDefinition().getTargets().get(0);
		return target.getDatabase() + "." + target.getCollection();
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		var text = ((String) value).trim();
		var dot = text.indexOf('.');
		var targets = ((ResetCategoryListener) element).getDefinition().getTargets();
		// Without a dot, the whole text is the database and the collection is blank; "db." leaves
		// the collection blank and ".c" leaves the database blank, and both are then read as the
		// source's names.
		var database = dot < 0 ? text : text.substring(0, dot);
		var collection = dot < 0 ? "" : text.substring(dot + 1);
		targets.set(0, new TargetSpec(targets.get(0).getId(), database, collection));
		getViewer().update(element, null);
		tab.onChanged();
	}
}
