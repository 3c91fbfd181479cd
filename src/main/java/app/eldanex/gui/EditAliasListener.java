package app.eldanex.gui;

import t3.utils.opentree.DataSourceNode;

/**
 * Adds or edits the alias of the node.
 */
class EditAliasListener extends MenuRunListener
{
	EditAliasListener(ConnectionTree owner, DataSourceNode node)
	{
		super(() -> owner.editAlias(node.getAlias() != null));
	}
}
