package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * A column of the stage tree. Stage rows get the column's text; the specification lines below an
 * expanded stage show only in the column that showsInput.
 */
abstract class StageColumnProvider extends ColumnLabelProvider {
	final AggregationView panel;
	boolean showsInput;

	StageColumnProvider(AggregationView panel) {
		this.panel = panel;
	}

	public abstract String getText(Stage stage);

	public String getToolTip(StageInput entry) {
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof Stage) {
			return getText((Stage) element);
		}
		return showsInput && element instanceof StageInput ? ((StageInput) element).text : null;
	}

	@Override
	public String getToolTipText(Object element) {
		if (element instanceof StageInput) {
			return getToolTip((StageInput) element);
		}
		return element instanceof Stage ? ((Stage) element).getDescription(true) : null;
	}

	@Override
	public Color getForeground(Object element) {
		Stage stage = panel.findStage(element);
		return stage != null && !stage.isEnabled() ? panel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
	}
}
