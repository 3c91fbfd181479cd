package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.ExportDescribable;

/**
 * Picks the target of an import (a connection or a collection). Nodes of the connection tree may
 * be dropped on it; the drop handler receives the list of dropped nodes.
 */
public class TargetSelector extends ToolbarOwner
{
	private final Supplier<StyledString> label;

	public TargetSelector(Composite parent, ComponentOperation operation, Supplier<StyledString> label, Runnable onClick,
			Consumer<List> dropHandler)
	{
		super(parent, operation, onClick, dropHandler, null);
		this.label = label;
	}

	/** Shows the current target again, as the label gives it or else as the describable does. */
	public void refresh(ExportDescribable describable)
	{
		showChoice(label, describable);
	}

	/** Same as {@link #refresh(ExportDescribable)}. */
	public void setDecorator(ExportDescribable describable)
	{
		showChoice(label, describable);
	}
}
