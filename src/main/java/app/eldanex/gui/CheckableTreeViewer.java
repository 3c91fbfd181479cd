/*
 * Decides for each tree item whether it is checkable from the item's data. NamedItem and IndexNode
 * data answer for themselves, and NamedItem is tested first. Any other data, including null, falls
 * back to NodeTreeViewer's rule.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.opentree.NodeTreeViewer;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.NamedItem;

public class CheckableTreeViewer extends NodeTreeViewer
{

	public CheckableTreeViewer(Composite parent) 
	{
		super(parent);
	}

	public CheckableTreeViewer(Composite parent, int style) 
	{
		super(parent, style);
	}

	public CheckableTreeViewer(Tree tree) 
	{
		super(tree);
	}

	@Override
	public boolean isCheckable(TreeItem item)
	{
		Object data = item.getData();
		if (data instanceof NamedItem) {
			return ((NamedItem)data).isCheckable();
		} else if (data instanceof IndexNode) {
			return ((IndexNode)data).isCheckable();
		}
		
		return super.isCheckable(item);
	}
}
