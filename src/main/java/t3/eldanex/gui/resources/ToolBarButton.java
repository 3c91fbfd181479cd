/*
 * Acts as a sidebar tab that behaves as one button. A mouse-up anywhere on the tab and a selection
 * of its inner tool item both run the same action. The image goes to the tool item; the tooltip is
 * set on both the tab and the tool item.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;

public class ToolBarButton extends SidebarTab {

	final ToolItem toolItem;

	public ToolBarButton(Composite parent, Image image, String toolTip, Runnable action) {
		super(parent, () -> false, 0);
		// The height hint is fixed at 36, and the tab grabs horizontal space only.
		setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(-1, 36).build());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent mouseEvent) {
				action.run();
			}
		});
		var toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
		toolBar.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.CENTER, SWT.CENTER).build());
		// The inherited cursor and hover tracker are applied to the inner toolbar, so hovering it
		// acts like hovering the tab itself.
		toolBar.setCursor(cursor);
		toolBar.addMouseTrackListener(createHoverTracker());
		toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				action.run();
			}
		});

		// Called only after toolItem is assigned, because both setters write to it.
		setImage(image);
		setToolTipText(toolTip);
	}

	public void setImage(Image image) {
		toolItem.setImage(image);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		toolItem.setToolTipText(text);
	}
}
