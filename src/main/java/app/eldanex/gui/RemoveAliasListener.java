package app.eldanex.gui;

/**
 * Removes the alias of the selected node.
 */
class RemoveAliasListener extends MenuRunListener
{
	RemoveAliasListener(ConnectionTree owner)
	{
		super(() -> owner.clearAlias());
	}
}
