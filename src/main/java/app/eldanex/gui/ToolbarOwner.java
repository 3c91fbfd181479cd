package app.eldanex.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;

import t3.utils.docking.LayoutBuilder;
import t3.utils.export.ExportDescribable;
import t3.utils.docking.LayoutDataBuilder;

/**
 * A picker of a source or target: a text describing the current choice, a link that changes it,
 * and a drop target for items dragged from the connection tree, highlighted while they hover.
 * With a menu, a click on the text opens the menu under it.
 */
public class ToolbarOwner extends Composite
{
	final Label textLabel;
	final Link linkLabel;
	final Control anchorControl;
	boolean highlighted;

	public ToolbarOwner(Composite parent, ComponentOperation operation, Runnable onClick, Consumer dropHandler, Menu menu)
	{
		super(parent, SWT.NONE);
		setLayout(LayoutBuilder.create().columns(2).margins(2, 2).build());
		textLabel = new Label(this, SWT.NONE);
		textLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		linkLabel = new Link(this, SWT.NONE);
		linkLabel.addSelectionListener(new OptionalRunnableSelectionAdapter(this, onClick));
		anchorControl = textLabel;
		if (menu != null)
		{
			textLabel.addMouseListener(new DropdownMenuMouseAdapter(this, menu));
		}
		if (dropHandler != null)
		{
			DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE);
			target.setTransfer(new Transfer[] {TextTransfer.getInstance()});
			target.addDropListener(new DragHighlightListener(this, this, dropHandler));
		}
		setOperation(operation);
	}

	/** Shows the operation on the link, for example "Select source". */
	public void setOperation(ComponentOperation operation)
	{
		linkLabel.setText("<a>" + operation.getType() + " " + operation.getApplicableComponent() + "</a>");
		layout(true, true);
	}

	/** Shows the text that describes the current choice. */
	public void setHint(String hint)
	{
		textLabel.setText(hint == null ? "" : hint);
		getParent().layout(true, true);
	}

	/**
	 * Shows the current choice: the label the owner computes when it gives one (it is asked only
	 * here, never while the selector is being built), otherwise what the describable says.
	 */
	void showChoice(Supplier<StyledString> label, ExportDescribable describable)
	{
		StyledString text = label == null ? null : label.get();
		if ((text == null || text.length() == 0) && describable != null)
		{
			text = describable.toStyledString();
		}
		setHint(text == null ? "" : text.getString());
		textLabel.setToolTipText(describable == null ? null : describable.getTitle());
	}
}
