/*
 * On selection, opens the owning dialog's link URL with the platform's default program through
 * SWT's Program.launch.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class LaunchLinkListener extends SelectionAdapter
{
	final LinkMessageDialog owner;

	LaunchLinkListener(LinkMessageDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		Program.launch(owner.linkUrl);
	}
}
