package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

/**
 * Picks the source or target connection of a tool; the owner sets its operation and hint. Nodes
 * of the connection tree may be dropped on it; the drop handler receives the list of dropped nodes.
 */
public class ConnectionSelector extends ToolbarOwner
{
	public ConnectionSelector(Composite parent, ComponentOperation operation, Runnable onClick, Consumer<List> dropHandler)
	{
		super(parent, operation, onClick, dropHandler, null);
	}
}
