/*
 * Builds and switches the contents of the restore-conflicts tab that the owning
 * CollectionHistoryTab shows in its page book. The tab starts on a static empty panel, and
 * runRestore swaps in a toolbar with a scanning panel, then starts a ConflictsCalculation for the
 * selected history row's timestamp. When that job completes, callbacks queued through
 * WidgetUtils.asyncExec either show a no-conflicts panel, show a populated results view, or clear
 * the scanning panel on cancel or error. The run's result, the running job and the row status are
 * written back into shared state on the controller and the row. All swaps go through showControl,
 * which keeps the empty panel alive and disposes everything else it replaces.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.compare.gui.conflicts.ConflictsModel;
import t3.compare.gui.results.ComparisonResultsView;
import t3.compare.model.AnalysisService;
import t3.compare.model.ComparisonItem;
import t3.compare.model.FieldFilter;
import t3.compare.model.FieldScope;
import t3.restore.ConflictsCalculation;
import t3.restore.common.errors.OperationException;
import t3.utils.CopyCanceledException;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.ViewMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Controller for showing results of conflicts analysis
 */
public class RestoreConflictsTab extends Composite {
	/**
	 * Only one child of this composite is visible at a time, the one stackLayout.topControl points
	 * to. Switching goes through showControl, which disposes the control it replaces unless it is
	 * the empty panel.
	 */
	private final Composite emptyPanel;
	/**
	 * The stack layout shows one child at a time, so a results view created here stays hidden
	 * until showControl makes it the top control.
	 */
	private final StackLayout stackLayout = new StackLayout();
	/**
	 * Supplies the connection, database and collection names, the history source and target, and
	 * the panels for scanning and no conflicts. It also receives restoreJob and latestSnapshot.
	 */
	final CollectionHistoryTab controller;

	public RestoreConflictsTab(CollectionHistoryTab collectionHistoryTab, Composite parent, int style) {
		super(parent, style);
		this.controller = collectionHistoryTab;
		setLayout(stackLayout);

		// The tab item goes into the controller's page book, and its control is set only after the
		// empty panel is on top, so the tab never shows an empty stack.
		CTabItem tabItem = WidgetUtils.createTabItem(collectionHistoryTab.pageBook, SWT.NONE);
		tabItem.setText("Calculate restore conflicts");

		this.emptyPanel = createEmptyPanel(this);
		stackLayout.topControl = emptyPanel;
		tabItem.setControl(this);
	}

	/**
	 * Since showControl never disposes the empty panel, this can be called any number of times. It
	 * disposes the current run's panel or results view.
	 */
	public void showEmptyState() {
		showControl(emptyPanel);
	}

	/**
	 * Rebuilds the tab for one history action. A toolbar sits over a scan area that shows the
	 * scanning panel while conflicts are calculated. Afterwards either a no-conflicts panel fills
	 * that area, or the results view replaces the whole panel. Showing the new panel disposes
	 * whatever was on top before other than the empty panel, including earlier results.
	 */
	public void runRestore(HistoryRow row) throws OperationException {
		Composite panel = new Composite(this, SWT.NONE);
		panel.setLayout(LayoutBuilder.create()
				.columns(1)
				.margins(5, 5)
				.build()
		);
		panel.setLayoutData(LayoutDataBuilder.swtDefaults()
				.grab(true, false)
				.build()
		);
		createToolbar(panel);

		Composite scanArea = new Composite(panel, SWT.NONE);
		scanArea.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, true)
				.build()
		);
		StackLayout scanLayout = new StackLayout();
		scanArea.setLayout(scanLayout);
		// The scanning panel stays on top of the scan area until a result, a cancel or an error
		// arrives.
		scanLayout.topControl = controller.createScanningPanel(scanArea);
		scanArea.layout(true, true);
		// Making the new panel the top control disposes any panel or results view from an earlier
		// run. That disposes an earlier run's scan area, which its callback later checks.
		showControl(panel);

		AnalysisService sourceService = new AnalysisService(
				controller.connection2.getConfig(),
				controller.databaseName,
				controller.getRestoredCollectionName(),
				"{}",
				"{}"
		);

		AnalysisService targetService = new AnalysisService(
				controller.connection2.getConfig(),
				controller.databaseName,
				controller.collectionName,
				"{}",
				"{}"
		);

		final ComparisonItem comparison = new ComparisonItem(
				sourceService,
				targetService,
				true,
				new FieldFilter(),
				FieldScope.ALL_FIELDS,
				new FieldFilter(),
				new FieldFilter()
		);
		// The selected row's record timestamp is handed to the calculation together with the
		// restored and current collection names.
		long timestamp = row.record.getTimestamp();

		// Stored on the controller, replacing any earlier job reference, so other controller code
		// works with the latest run.
		controller.restoreJob = new ConflictsCalculation(
				comparison,
				controller.connection2.getMongoClient(),
				controller.getHistorySource(),
				controller.getHistoryTarget(),
				controller.getRestoredCollectionName(),
				timestamp
		);

		// Created before the job starts and kept hidden. Every completion path below either fills
		// and shows it or disposes it, so it never lingers as an unused child.
		final ComparisonResultsView resultsView = new ComparisonResultsView(this,
				ViewMode.DEFAULT,
				controller.connection2,
				comparison,
				true,
				true
		);

		// Both callbacks only queue widget work through WidgetUtils.asyncExec and touch no widget
		// directly.
		controller.restoreJob
				.start()
				.thenAccept(result -> {
					// A null result disposes only the results view. The scanning panel and row
					// status are left as they are.
					if (result == null) {
						WidgetUtils.asyncExec((Runnable) resultsView::dispose);
						return;
					}

					WidgetUtils.asyncExec((Runnable) () -> {
						// A run replaced by a newer one only drops its unused results view.
						if (WidgetUtils.isDisposed(scanArea)) {
							resultsView.dispose();
							return;
						}
						// Set on the UI thread, only for the run whose panel is still shown.
						controller.latestSnapshot = result;
						// When there are no conflicts, only the scan area's content changes. The
						// toolbar stays and the scanning panel is disposed before being replaced
						// by the no-conflicts panel.
						if (result.getConflicts().isEmpty()) {
							Composite noConflictsPanel = controller.createNoConflictsPanel(scanArea);
							scanLayout.topControl.dispose();
							scanLayout.topControl = noConflictsPanel;
							scanArea.layout(true, true);

							row.status = ActionStatus.NO_CONFLICTS;
							resultsView.dispose();
							controller.updateButtons();
						} else {
							// calculate() must run before getRows() so the view receives the
							// computed rows. showPage(0) then opens the first page, and
							// showControl disposes the whole panel, toolbar included.
							row.status = ActionStatus.CONFLICTS_EXIST;
							ConflictsModel conflictsModel = new ConflictsModel(controller.latestSnapshot);
							conflictsModel.calculate();
							resultsView.setConnection(controller.connection2);
							resultsView.setRows(conflictsModel.getRows());
							resultsView.setSources(sourceService, targetService);
							resultsView.setComparison(comparison);
							resultsView.setDetails(controller.latestSnapshot.getDetails());
							resultsView.setConflicts(controller.latestSnapshot.getConflicts());
							resultsView.setSummary(controller.latestSnapshot.getSummary());
							resultsView.showPage(0);
							showControl(resultsView);
							controller.updateButtons();
						}
					});
				})
				.exceptionally(error -> {
					// The cancellation is read from the cause of the completion error. A cancel
					// ends silently, while any other failure also opens an error dialog on this
					// tab's shell.
					if (error.getCause() instanceof CopyCanceledException) {
						WidgetUtils.asyncExec((Runnable) () -> {
							resultsView.dispose();
							// The scanning panel is disposed only while this tab still exists,
							// because a disposed tab has already disposed its children.
							if (!WidgetUtils.isDisposed(this)) {
								scanLayout.topControl.dispose();
							}
						});
					} else {
						WidgetUtils.asyncExec((Runnable) () -> {
							resultsView.dispose();
							if (!WidgetUtils.isDisposed(this)) {
								scanLayout.topControl.dispose();
								MessageDialogs.showError(getShell(), "Error", error);
							}
						});
					}
					// Returning null lets the exceptional stage complete normally after the
					// cleanup has been queued.
					return null;
				});
	}

	private Composite createEmptyPanel(Composite parent) {
		// The scroll style is requested but its vertical bar is hidden at once, so no scroll bar
		// shows.
		Composite emptyPanel = new Composite(parent, SWT.V_SCROLL);
		emptyPanel.setLayout(LayoutBuilder.fillDefaults()
				.build()
		);
		emptyPanel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.span(1, 1)
				.grab(true, true)
				.build()
		);
		emptyPanel.getVerticalBar().setVisible(false);

		// Grabbing spacer labels above and below the icon and text share the free height, which
		// centres the message vertically.
		new Label(emptyPanel, SWT.NONE)
				.setLayoutData(LayoutDataBuilder.swtDefaults()
						.align(SWT.FILL, SWT.FILL)
						.grab(true, true)
						.build()
				);

		// The icon label fills the width and centres its image, so it lines up with the centred
		// text below.
		Label icon = new Label(emptyPanel, SWT.NONE);
		icon.setImage(IconLoader.load(IconName.Info));
		icon.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.FILL, SWT.CENTER)
				.grab(true, false)
				.build()
		);
		icon.setAlignment(SWT.CENTER);

		// With SWT.WRAP the message wraps instead of widening the panel when the tab is narrow.
		Label text = new Label(emptyPanel, SWT.WRAP);
		text.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.CENTER, SWT.CENTER)
				.grab(true, false)
				.build()
		);
		text.setText("Please select an action from the list to see conflicts.");
		text.setAlignment(SWT.CENTER);

		new Label(emptyPanel, SWT.NONE)
				.setLayoutData(LayoutDataBuilder.swtDefaults()
						.align(SWT.FILL, SWT.FILL)
						.grab(true, true)
						.build()
				);

		return emptyPanel;
	}

	/**
	 * The replaced control is disposed unless it is the empty panel, so once replaced it cannot be
	 * shown again.
	 */
	private void showControl(Control control) {
		// A top control that is already disposed is skipped, so dispose is never called on it
		// twice, and the empty panel is kept for reuse.
		if (!WidgetUtils.isDisposed(stackLayout.topControl) && stackLayout.topControl != emptyPanel) {
			stackLayout.topControl.dispose();
		}
		stackLayout.topControl = control;
		// Laying out with changed and all set resizes the whole subtree, so the new top control
		// fills the composite.
		layout(true, true);
	}

	private void createToolbar(Composite parent) {
		Composite toolsComposite = new Composite(parent, SWT.NONE);
		{
			toolsComposite.setLayoutData(LayoutDataBuilder.swtDefaults()
					.grab(true, false)
					.build()
			);

			// The ten columns match the ten controls added to toolsComposite: two toolbars, four
			// spacers, the combo and three labels. They therefore sit in one row, and the popup
			// menu's shell parent keeps it out of this count.
			toolsComposite.setLayout(LayoutBuilder.fillDefaults()
					.columns(10)
					.spacing(5, 5)
					.build()
			);

			ToolBar toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(toolsComposite);
			toolbar.setLayoutData(LayoutDataBuilder.swtDefaults()
					.build()
			);

			// The refresh button is the only item given a listener. Every paging control and
			// option below starts disabled.
			ToolItem refreshButton = new ToolItem(toolbar, SWT.PUSH);
			refreshButton.setImage(IconLoader.load(IconName.Refresh));
			refreshButton.setToolTipText("Refresh current page of results");
			refreshButton.addSelectionListener(new ActionSelectionListener(this));

			ToolItem firstPageButton = new ToolItem(toolbar, SWT.PUSH);
			firstPageButton.setImage(IconLoader.load(IconName.FirstPage));
			firstPageButton.setToolTipText("Show first page of results");
			firstPageButton.setEnabled(false);

			ToolItem prevPageButton = new ToolItem(toolbar, SWT.PUSH);
			prevPageButton.setImage(IconLoader.load(IconName.PrevPage));
			prevPageButton.setToolTipText("Show previous page of results");
			prevPageButton.setEnabled(false);

			ToolItem nextPageButton = new ToolItem(toolbar, SWT.PUSH);
			nextPageButton.setImage(IconLoader.load(IconName.NextPage));
			nextPageButton.setToolTipText("Show next page of results");
			nextPageButton.setEnabled(false);

			ToolItem lastPageButton = new ToolItem(toolbar, SWT.PUSH);
			lastPageButton.setImage(IconLoader.load(IconName.LastPage));
			lastPageButton.setToolTipText("Show last page of results");
			lastPageButton.setEnabled(false);

			addSpacer(toolsComposite);

			Combo pageSizeCombo = (Combo) WidgetFactory.COMBO.create(toolsComposite);
			// The width hint is three text heights, so a text height of 15 pixels gives a 45-pixel
			// combo. The -1 height is SWT.DEFAULT, which keeps the natural height.
			pageSizeCombo.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.FILL, SWT.CENTER)
					.hint(3 * pageSizeCombo.getTextHeight(), -1)
					.build()
			);
			pageSizeCombo.setText("50");
			pageSizeCombo.setEnabled(false);

			addSpacer(toolsComposite);

			// These labels show a fixed text and an empty progress label. Nothing else in this
			// code updates them.
			Label documentsIndicator = new Label(toolsComposite, SWT.NONE);
			documentsIndicator.setText("No documents available");

			Label progress = new Label(toolsComposite, SWT.NONE);
			progress.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.FILL, SWT.CENTER)
					.build()
			);

			addSpacer(toolsComposite);

			// The menu's parent is the shell, so the dispose listener removes it together with
			// this toolbar instead of leaving it until the shell closes.
			final Menu optionsMenu = new Menu(getShell(), SWT.POP_UP);
			toolsComposite.addDisposeListener(event -> optionsMenu.dispose());
			optionsMenu.setEnabled(false);

			MenuItem showDifferentFieldsListItem = new MenuItem(optionsMenu, SWT.CHECK);
			showDifferentFieldsListItem.setText("Show differing fields only");
			showDifferentFieldsListItem.setSelection(false);
			showDifferentFieldsListItem.setEnabled(false);

			// The label stands in for a drop-down, and nothing shown here opens optionsMenu from
			// it.
			Label viewOptionsLabel = new Label(toolsComposite, SWT.NONE);
			viewOptionsLabel.setText("View Options \u25BC");
			viewOptionsLabel.setToolTipText("Select view options");
			viewOptionsLabel.setEnabled(false);

			addSpacer(toolsComposite);

			ToolBar menuToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(toolsComposite);

			// The legend button has text beside its icon and is disabled like the other view
			// controls.
			ToolItem helpButton = new ToolItem(menuToolbar, SWT.PUSH);
			helpButton.setImage(IconLoader.load(IconName.ShowLegend));
			helpButton.setText("Show Legend");
			helpButton.setEnabled(false);
		}

		// A horizontal separator filling the width draws a full-width rule under the toolbar.
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Called between toolbar groups, each call adds one grid cell to the ten columns counted
	 * above.
	 */
	private void addSpacer(Composite parent) {
		// An 8 by 16 vertical bar between toolbar groups.
		new Label(parent, SWT.SEPARATOR | SWT.VERTICAL)
				.setLayoutData(LayoutDataBuilder.swtDefaults()
						.hint(8, 16)
						.align(SWT.CENTER, SWT.CENTER)
						.grab(false, false)
						.build()
				);
	}
}
