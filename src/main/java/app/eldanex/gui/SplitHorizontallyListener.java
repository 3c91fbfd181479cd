package app.eldanex.gui;

import org.eclipse.swt.SWT;

import t3.utils.ao.tabs.DTabItem;

/**
 * Splits the selected tab off into a new folder beside its own.
 */
class SplitHorizontallyListener extends MenuRunListener
{
	SplitHorizontallyListener(MainMenuBuilder owner)
	{
		super(() -> split(owner, SWT.HORIZONTAL));
	}

	/** Moves the selected tab of the builder's host into a new folder split off in the orientation. */
	static void split(MainMenuBuilder owner, int orientation)
	{
		DTabItem tab = owner.documentHost.getSelectedTab();
		if (tab != null)
		{
			owner.documentHost.splitTab(tab, orientation);
		}
	}
}
