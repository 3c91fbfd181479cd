/*
 * Builds the stage tree of the Pipeline tab as a single-selection TreeViewer with four columns, a
 * content provider for stages and their specification lines, and tooltips. All four column
 * providers receive this view. Menu, double-click, expansion and focus handling sit in separate
 * listener classes that also receive this view. Each selection change asks the owning
 * AggregationComposite to update its stage buttons, and getSelectedStage maps the selected row
 * back to its Stage.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

/**
 * The stage tree of the Pipeline tab: one row per stage, which expands into its specification
 * lines, with a context menu of stage actions.
 */
class AggregationView extends Composite {
	final AggregationComposite composite;
	final TreeViewer treeViewer;

	AggregationView(Composite parent, AggregationComposite composite) {
		super(parent, SWT.NONE);
		this.composite = composite;
		setLayout(LayoutBuilder.fillDefaults().build());
		treeViewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		Tree tree = treeViewer.getTree();
		tree.setHeaderVisible(true);
		tree.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		addColumn("Stage", 150, new NameColumnProvider(this));
		ExpandedHintColumnProvider hint = new ExpandedHintColumnProvider(this);
		// showsInput is set only on the Specification provider, before its column is added.
		hint.showsInput = true;
		addColumn("Specification", 360, hint);
		addColumn("Description", 280, new DescriptionColumnProvider(this));
		addColumn("Status", 170, new EnabledColumnProvider(this));
		treeViewer.setContentProvider(new StageTreeContentProvider());
		ColumnViewerToolTipSupport.enableFor(treeViewer);

		// The menu is created empty here, and StageContextMenuListener receives its show events.
		Menu menu = new Menu(tree);
		tree.setMenu(menu);
		menu.addMenuListener(new StageContextMenuListener(this, menu));
		tree.addMouseListener(new StageDoubleClickListener(this));
		tree.addTreeListener(new StageTreeExpansionListener(this));
		tree.addFocusListener(new StagesFocusListener(this));
		// A raw SWT.Selection listener also fires for keyboard moves, so the stage buttons follow
		// every change of row.
		tree.addListener(SWT.Selection, e -> composite.updateStageButtons());
	}

	private void addColumn(String title, int width, StageColumnProvider provider) {
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(WidgetUtils.scale(width));
		column.setLabelProvider(provider);
	}

	Stage getSelectedStage() {
		// With nothing selected, getFirstElement returns null and findStage turns that into null.
		return findStage(treeViewer.getStructuredSelection().getFirstElement());
	}

	/** The stage of a tree element: the stage itself, or the stage a specification line belongs to. */
	Stage findStage(Object element) {
		// Selecting a specification line, which is a StageInput, returns the stage that owns it;
		// an element of any other type gives null.
		if (element instanceof StageInput) {
			return ((StageInput) element).stage;
		}
		return element instanceof Stage ? (Stage) element : null;
	}
}
