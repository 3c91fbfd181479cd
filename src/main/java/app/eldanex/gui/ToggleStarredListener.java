package app.eldanex.gui;

import t3.utils.opentree.DataSourceNode;

/**
 * Adds the node to the starred items, or removes it when it is starred.
 */
class ToggleStarredListener extends MenuRunListener
{
	ToggleStarredListener(ConnectionTree owner, DataSourceNode node)
	{
		super(Boolean.TRUE.equals(node.isStarred()) ? owner::hideItem : owner::showItem);
	}
}
