package app.eldanex.gui;

import org.eclipse.swt.SWT;

/**
 * Splits the selected tab off into a new folder below its own.
 */
class SplitVerticallyListener extends MenuRunListener
{
	SplitVerticallyListener(MainMenuBuilder owner)
	{
		super(() -> SplitHorizontallyListener.split(owner, SWT.VERTICAL));
	}
}
