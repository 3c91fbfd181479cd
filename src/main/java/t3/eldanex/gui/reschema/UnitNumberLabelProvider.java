/*
 * Shows a unit's number as "#" followed by the number, for example #3, with the same editing hint
 * as the tooltip on every row.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Labels the number column of the unit table.
 */
class UnitNumberLabelProvider extends ColumnLabelProvider
{
	final ReschemaTab tab;

	UnitNumberLabelProvider(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public String getText(Object element)
	{
		return "#" + ((ResetCategoryListener) element).getNumber();
	}

	@Override
	public String getToolTipText(Object element)
	{
		return "Double-click the source, target or insertion mode to change it";
	}
}
