/*
 * Menu action that asks the owning tree to refresh its selection.
 */
package app.eldanex.gui;

/**
 * Refreshes the selected node.
 */
class RefreshSelectedItemListener extends MenuRunListener
{
	RefreshSelectedItemListener(ConnectionTree owner)
	{
		super(() -> owner.refreshSelectedItem());
	}
}
