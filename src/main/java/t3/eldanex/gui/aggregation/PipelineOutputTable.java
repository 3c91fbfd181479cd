/*
 * Output table used by the whole-pipeline panel: it puts the table control in a bold font, opens
 * the pipeline output on double-click, supplies the not-yet-run message, takes its background from
 * the panel and lays itself out with a small margin and a painted border.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;

class PipelineOutputTable extends OutputTableBase {
	final PipelineOutputPanel panel;

	PipelineOutputTable(PipelineOutputPanel panel, Composite parent, AggregationComposite queryTab, Stage stage, int resultsLimit,
			Runnable refresher, Runnable opener) {
		super(parent, queryTab, stage, resultsLimit, refresher, opener);
		this.panel = panel;
	}


	@Override
	protected void initOutput() {
		// The base setup runs first, so the control whose font is changed below already exists.
		super.initOutput();
		var fd = control.getFont().getFontData();
		// Font data can be empty, and then the default font is kept; otherwise the bold font
		// copies the name and height of the first entry.
		if (fd.length > 0) {
			var font = new Font(Display.getDefault(), fd[0].getName(), fd[0].getHeight(), SWT.BOLD);
			control.setFont(font);
			// This font is created here rather than borrowed, so it is disposed together with the
			// control to release the native resource.
			control.addDisposeListener(e -> font.dispose());
		}
		control.addMouseListener(new OutputTableDoubleClickListener(this));
	}


	@Override
	protected String getEmptyMessage() {
		return "Your pipeline hasn't been run yet.\nTo see the output of the whole pipeline, press the run button immediately above.";
	}


	@Override
	protected Color getBackgroundColor() {
		return panel.getBackground();
	}


	@Override
	protected void layoutContent() {
		setLayout(LayoutBuilder.create().margins(0, 0, 1, 0).build());
		// The border is drawn on every repaint of this widget, with one of the four side flags
		// set.
		addPaintListener(e -> WidgetUtils.drawBorder(e.gc, this, true, false, false, false));
	}
}
