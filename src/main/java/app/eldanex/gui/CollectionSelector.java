package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.ExportDescribable;

/**
 * Picks a collection a tool reads from or writes to. Nodes of the connection tree may be dropped
 * on it; the drop handler receives the list of dropped nodes.
 */
public class CollectionSelector extends ToolbarOwner
{
	private final Supplier<StyledString> label;

	public CollectionSelector(Composite parent, ComponentOperation operation, Supplier<StyledString> label, Runnable onClick,
			Consumer<List> dropHandler)
	{
		super(parent, operation, onClick, dropHandler, null);
		this.label = label;
	}

	/** Shows the current collection, as the label gives it or else as the describable does. */
	public void setDescribable(ExportDescribable describable)
	{
		showChoice(label, describable);
	}
}
