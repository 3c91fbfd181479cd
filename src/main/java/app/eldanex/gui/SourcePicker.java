package app.eldanex.gui;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.ExportDescribable;

/**
 * Picks the source collections of a tool; shows them, or a hint while there are none.
 */
public class SourcePicker extends ToolbarOwner
{
	private final Function<String, StyledString> styler;

	public SourcePicker(Composite parent, ComponentOperation operation, Function<String, StyledString> styler, Runnable onClick,
			Consumer dropHandler)
	{
		super(parent, operation, onClick, dropHandler, null);
		this.styler = styler;
	}

	/** Shows the sources the describable names, or its message when it names none. */
	public void setDescribable(ExportDescribable describable)
	{
		String names = describable.getSourceNames();
		String text = names != null ? names : describable.getEmptyMessage();
		setHint(text == null ? "" : styler.apply(text).getString());
		setOperation(names != null ? ComponentOperation.CHANGE_SOURCE : ComponentOperation.SELECT_SOURCE);
	}
}
