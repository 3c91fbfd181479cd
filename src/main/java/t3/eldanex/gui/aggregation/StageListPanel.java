package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutDataBuilder;

/**
 * The stage list of the Pipeline tab, with a hint in place of the tree while there are no stages.
 */
class StageListPanel extends AggregationView {
	final TreeViewer stageViewer;
	private final Label emptyHint;

	StageListPanel(Composite parent, AggregationComposite composite) {
		super(parent, composite);
		stageViewer = treeViewer;
		emptyHint = new Label(this, SWT.WRAP | SWT.CENTER);
		emptyHint.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.CENTER).build());
		emptyHint.setText("The pipeline has no stages yet.\nUse \"Add stage\" to add the first one.");
		hideEmptyHint();
	}

	/** The stage the Pipeline tab acts on: the one selected in the list. */
	Stage getOutputStage() {
		return getSelectedStage();
	}

	void showEmptyHint() {
		setHintVisible(true);
	}

	void hideEmptyHint() {
		setHintVisible(false);
	}

	private void setHintVisible(boolean visible) {
		emptyHint.setVisible(visible);
		((GridData) emptyHint.getLayoutData()).exclude = !visible;
		treeViewer.getTree().setVisible(!visible);
		((GridData) treeViewer.getTree().getLayoutData()).exclude = visible;
		layout(true);
	}
}
