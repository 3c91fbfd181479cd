package t3.eldanex.gui.reschema;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The rows of the unit table: the tab's live list of units, without children.
 */
class UnitContentProvider implements ITreeContentProvider
{
	final ReschemaTab tab;

	UnitContentProvider(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public Object[] getElements(Object input)
	{
		return ((List) input).toArray();
	}

	@Override
	public Object[] getChildren(Object element)
	{
		return new Object[0];
	}

	@Override
	public Object getParent(Object element)
	{
		return null;
	}

	@Override
	public boolean hasChildren(Object element)
	{
		return false;
	}
}
