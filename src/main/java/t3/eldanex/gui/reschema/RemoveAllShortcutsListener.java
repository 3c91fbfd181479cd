package t3.eldanex.gui.reschema;

import org.eclipse.swt.widgets.Composite;

/**
 * The panel around the unit table, where collections and views from the connection tree are
 * dropped to add units.
 */
class RemoveAllShortcutsListener extends Composite
{
	final ReschemaTab tab;

	RemoveAllShortcutsListener(ReschemaTab tab, Composite parent, int style)
	{
		super(parent, style);
		this.tab = tab;
		setToolTipText("Drop collections or views here to add reschema units");
	}
}
