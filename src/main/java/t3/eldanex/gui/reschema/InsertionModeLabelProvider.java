/*
 * Renders the Insertion Mode column: each tree element is cast to ResetCategoryListener and shown
 * as its definition's insertion mode in long-description form.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class InsertionModeLabelProvider extends ColumnLabelProvider
{
	final ReschemaTab tab;

	InsertionModeLabelProvider(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public String getText(Object element)
	{
		var category = (ResetCategoryListener) element;
		var toleranceMode = category.getDefinition().getInsertionMode();
		return toleranceMode.toLongDescription();
	}
}
