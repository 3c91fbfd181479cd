/*
 * Keeps a notice bar as the first child of a grid layout, hidden and excluded from it, and stores
 * a control for the tab. The bar joins the layout only once set is called with a message key.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.notices.MessageKey;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The Query Code tab: a notice line above the code editor.
 */
class QueryCodeTab extends Composite {
	/**
	 * Created in the constructor before any other child, so it is the first row of the grid.
	 */
	private final StatusBar statusBar;
	private Control control;

	QueryCodeTab(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(LayoutBuilder.fillDefaults().build());
		statusBar = new StatusBar(this);
	}

	void setControl(Control control) {
		this.control = control;
		// Stores the control, then lays the children out again with fresh sizes.
		layout(true);
	}

	Control getControl() {
		return control;
	}

	StatusBar getStatusBar() {
		return statusBar;
	}

	/** A notice shown above the code, hidden until set. */
	static class StatusBar extends Composite {
		private final Label text;

		StatusBar(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(LayoutBuilder.create().columns(2).margins(8, 4).build());
			setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			new Label(this, SWT.NONE).setImage(IconLoader.load(IconName.Info));
			text = new Label(this, SWT.WRAP);
			text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			// Hiding is paired with exclude because a hidden control that is not excluded would
			// still leave an empty row.
			setVisible(false);
			((GridData) getLayoutData()).exclude = true;
		}

		void set(MessageKey key) {
			// Only RESULTS_OUT_OF_DATE has written-out text; any other key shows its enum constant
			// name.
			text.setText(key == MessageKey.RESULTS_OUT_OF_DATE ? "The pipeline changed since it was last run; run it again to see its current results."
					: key.name());
			setVisible(true);
			((GridData) getLayoutData()).exclude = false;
			// The parent is laid out, not the bar, because un-excluding changes the rows of the
			// parent's grid.
			getParent().layout(true);
		}
	}
}
