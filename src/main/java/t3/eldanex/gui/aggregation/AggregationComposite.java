/*
 * Hosts an SWT editor for a MongoDB aggregation pipeline: a collection picker, a toolbar, and a
 * tab folder whose Pipeline tab is followed by one tab per stage and then the Query Code, Explain
 * and Options tabs. The lists stageEntries and stageTabs run parallel to the stage tabs. Every
 * insert, move or remove renumbers positions, relabels tabs and calls refreshStagesFrom, so the
 * current AggregateCommand, the query code and the buttons follow each change. Runs build a
 * command from some leading stages with buildAggregation and execute it on a NamedThread, handing
 * results back through Display.asyncExec; stale results are dropped by way of pendingRuns. The
 * same pipeline round-trips as script text through PipelineDraftParser and PipelineDraftWriter for
 * files, clipboard, bookmarks and history, and as a SavedState map when a tab is restored; views
 * are created or replaced with a create command that carries viewOn and pipeline.
 */
package t3.eldanex.gui.aggregation;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.mongodb.AggregationOptions;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollationOptionsComposite;
import app.eldanex.gui.EldaNexException;
import app.eldanex.gui.IndexHintOptionsComposite;
import app.eldanex.gui.MenuUtils;
import app.eldanex.gui.ObjectKind;
import app.eldanex.gui.ToolbarEditor;
import t3.eldanex.gui.codegen.QueryCodeEditor;
import t3.eldanex.gui.codegen.CodeOrigin;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.bookmark.RecentFiles;
import t3.eldanex.gui.bookmark.ToolTab;
import t3.eldanex.gui.query.QueryController;
import t3.eldanex.gui.query.QueryHost;
import t3.eldanex.gui.query.SaveQueryDialog;
import t3.eldanex.gui.selector.CollectionEditor;
import t3.eldanex.gui.selector.EditorCallbacks;
import t3.eldanex.gui.notices.MessageKey;
import t3.eldanex.gui.tour.TourOverlay;
import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.CollationParseException;
import t3.utils.Exportable;
import t3.utils.Feature;
import t3.utils.FormatStyle;
import t3.utils.HelpKey;
import t3.utils.NavigationType;
import t3.utils.JsonUtils;
import t3.utils.NamedThread;
import t3.utils.Platform;
import t3.utils.RecentAction;
import t3.utils.Refreshable;
import t3.utils.ScriptException;
import t3.utils.ScriptStrings;
import t3.utils.Stateful;
import t3.utils.TabNavigation;
import t3.utils.TextUtils2;
import t3.utils.ThrowableMessages;
import t3.utils.analytics.ActivityLogger;
import t3.aggregation.ui.AggregationPanel;
import t3.utils.command.aggregate.AggregateCommand;
import app.utils.connman.Connection3;
import app.utils.connman.ViewDefinition;
import app.utils.connman.ServerVersion;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.document.DocumentNode;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.panel.ExplainPanel;
import t3.utils.export.ExportOptions;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.CloseGuard;
import t3.utils.gui.TabLevel;
import t3.utils.gui.FocusNavigable;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.DocumentConverter;
import t3.utils.json.shell.format.JsonFormatter;
import t3.utils.json.shell.format.JsonFormatters;
import t3.utils.json.shell.parse.JsonParser;
import t3.utils.mongo.CommandResponse;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.queries.manager.dialog.QueryManagerDialog;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.query.tabs.TabTitleFormat;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.state.StateRestorer;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabManager;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.tutorial.TutorialType;

public final class AggregationComposite extends ConnectionBoundEditor
		implements QueryHost, EditorCallbacks, Refreshable, Exportable, Stateful, RecentAction, AggregationPanel,
		DuplicateCollectionListener, CloseGuard, FocusNavigable {

	/**
	 * Tab text used to recognise the Pipeline tab in getActiveDocsView, refresh and
	 * updateActionState, so changing it renames the tab and changes how it is recognised at the
	 * same time.
	 */
	private static final String PIPELINE_TAB_TEXT = "Pipeline";
	/**
	 * Title prefix for plain aggregation tabs; setTabText puts the title in front of the
	 * collection, view or file name shown on the tab.
	 */
	private final String AGGREGATION_PREFIX = "Aggregation: ";

	/**
	 * Level that keyboard page traversal acts on. It is STAGES once the tab folder is activated or
	 * a stage is selected, and TOP_LEVEL_TAB after file actions or resetFocus, in which case
	 * traverseNext and traversePrevious return false and leave the move to the caller.
	 */
	TabLevel tabLevel = TabLevel.TOP_LEVEL_TAB;

	CTabItem pipelineTab;
	CTabItem explainTab;
	/**
	 * Stages in pipeline order. Entry i has position i + 1 and pairs with stageTabs entry i and
	 * with the tab folder item at i + getStageTabOffset(); every insert, move, remove or clear
	 * must change all three together.
	 */
	List stageEntries = new ArrayList();
	/**
	 * StageTab controls, kept in the same order as stageEntries.
	 */
	List stageTabs = new ArrayList();
	/**
	 * Maps each stage CTabItem to a Pair of bold and italic fonts: bold marks an enabled stage,
	 * italic a disabled one. An entry leaves the map when its tab is disposed, and isStageTab
	 * relies on membership in this map.
	 */
	Map stageFonts = new HashMap();

	private CollectionEditor editor;
	private String viewName;
	/**
	 * Shared by every editor of this class: each full run with an enabled stage adds an entry, and
	 * the query manager dialog reads from it.
	 */
	private static AggregationHistory bookmarkHistory = AggregationHistory.getInstance();
	static final BookmarkManager bookmarkManager = BookmarkManager.PROCEDURES;

	ToolItem loadItem;
	ToolItem saveItem;
	private ToolItem historyItem;
	AppWindow appWindow;
	final BaseTabFolder tabFolder;

	ToolItem addStageItem;

	private final boolean isViewEditor;
	/**
	 * True while the view has not been created yet; a successful create or update sets it to
	 * false.
	 */
	private boolean creatingView;
	boolean showViewOption;
	Button allowDiskUseButton;
	private ToolItem saveViewItem;
	protected SplitPane splitter;
	private ToolItem duplicateItem;
	private ToolItem moveUpItem;
	private ToolItem moveDownItem;
	private ToolItem removeItem;
	boolean allowDiskUse;
	private String filePath = null;
	private boolean fileBacked = false;
	private boolean dirty = false;
	private ToolItem runItem;
	private QueryCodeTab queryCodeTab;
	/**
	 * Command for the whole pipeline as last built by updateStageTabs or runFullPipeline; query
	 * code generation reads it, and the collection picker callbacks retarget it.
	 */
	private AggregateCommand aggregateTarget;
	/**
	 * Same pipeline built with includeInvalidJson false; it is passed along with the current
	 * command whenever results are shown.
	 */
	private AggregateCommand previousAggregation;
	/**
	 * setDirty(true) clears both flags; refreshExplainPlan sets explainOutdated and
	 * refreshQueryCode sets resultsOutOfDate. They are volatile so that reads on other threads see
	 * the latest write.
	 */
	volatile boolean explainOutdated;
	volatile boolean resultsOutOfDate;
	private ExplainPanel explainPlanView;
	private CollationOptionsComposite collationOptions;
	private IndexHintOptionsComposite indexHintOptions;
	private Composite pipelineComposite;
	private Composite outputComposite;
	protected StageListPanel pipelineEditor;
	protected PipelineOutputPanel pipelineView;
	/**
	 * Boxed, but always non-null here, since it starts as true and the setter takes a primitive.
	 */
	private Boolean showAutomaticProposals = true;
	/**
	 * Run id counter. It starts at -1 so that the first ++executionCounter yields 0;
	 * runAggregation and runCreateView each take a fresh id.
	 */
	private volatile int executionCounter = -1;
	/**
	 * Maps a run id to its validity: true when a run starts, false once beginRun's callback has
	 * finished it, and removed when the worker's outcome lands. An outcome whose entry is missing
	 * or false is dropped, and its unused cursor is closed.
	 */
	private Map pendingRuns = new ConcurrentHashMap();
	/**
	 * Extra sleep, in milliseconds, between opening the cursor and handing the results over. It is
	 * read from the 3t.aggExecDelay system property and stays 0 when the property is absent or not
	 * an integer.
	 */
	private int execDelayMs;
	/**
	 * Replaced at the end of the ten-argument constructor by a controller bound to the tab item.
	 */
	private QueryController aggregationBuilder;
	ToolBar toolBar;
	private Composite editorComposite;
	private static final String COMPOSITE_ID = "AggregationComposite";

	/**
	 * Builds the editor through the tab-bound constructor, then calls initialize(). When the
	 * FeatureTour setting equals "A", the in-app tutorial opens on the tab folder; showFeatureTour
	 * returns early in that case, so only one of the two runs.
	 */
	public static AggregationComposite create(Composite parent, int style, boolean isViewEditor, Connection3 connection3, String database, String collection, boolean isNewView, AppWindow appWindow,
											  DTabItem dTabItem, boolean showFeatureTour) {
		AggregationComposite t = new AggregationComposite(parent, style, isViewEditor, connection3, database, collection, isNewView, appWindow, dTabItem, showFeatureTour);
		t.initialize();
		if (AppSettings.getInstance().get(SettingKey.FeatureTour).equals("A")) {
			TutorialType.AGGREGATION.getInAppTutorial(dTabItem.getTabFolder());
		}
		return t;
	}

	/**
	 * Opens an editor on an existing view: the view's source collection becomes the target, and
	 * the view's pipeline is loaded as script text.
	 */
	public static AggregationComposite createFromConnection(Composite parent, int style, Connection3 conn, String db, ViewDefinition view,
															AppWindow appWindow, DTabItem dTabItem) {
		AggregationComposite t = new AggregationComposite(parent, style, conn, db, view, appWindow, dTabItem);
		t.initialize();
		if (AppSettings.getInstance().get(SettingKey.FeatureTour).equals("A")) {
			TutorialType.AGGREGATION.getInAppTutorial(dTabItem.getTabFolder());
		}
		return t;
	}

	private AggregationComposite(final Composite parent, int style, Connection3 connection, String database,
								 ViewDefinition view, AppWindow appWindow, DTabItem dTabItem) {
		// Delegates with isViewEditor true and isNewView false, so the tab is titled "View: " and
		// the editor starts in update mode.
		this(parent, style, true, connection, database, view.sourceName, false, appWindow, dTabItem, false);
		viewName = view.name;
		showDefaultCollectionName();
		// The view is turned into script text and parsed back, so loading follows the same path as
		// files and bookmarks; a parse error is logged and leaves the stage list empty.
		String scriptText = buildScriptText(view);

		try {
			loadPipeline(new PipelineDraftParser(scriptText).parseDraft(), false);
		} catch (Exception ioe) {
			Logger.error(ioe, "Unable to parse default aggregate script.");
		}
		// Loading marks the editor dirty; clearing the flag afterwards means a view that was just
		// opened asks nothing on close.
		setDirty(false);
	}

	/**
	 * Tab-bound constructor. The eight-argument constructor runs first and builds every widget.
	 */
	public AggregationComposite(final Composite parent, int style, boolean isViewEditor, Connection3 connection3,
								String database, String collection, boolean isNewView, AppWindow appWindow, DTabItem dTabItem, boolean showFeatureTour) {
		this(parent, style, isViewEditor, connection3, database, collection, isNewView, appWindow);

		aggregationBuilder = new QueryController(this, dTabItem);

		dTabItem.setControl(this);

		// Chooses the title: "Aggregation: " for plain editors, "View: " for a view being edited
		// and "View on: " for a new view, each followed by the name that setTabText adds.
		if (!isViewEditor || !isNewView) {
			if (!isViewEditor) {
				setTitle(AGGREGATION_PREFIX);
			} else {
				setTitle("View: ");
			}
		} else {
			setTitle("View on: ");
		}
		dTabItem.setShowClose(true);
		dTabItem.setControl(this);
		this.bindCollectionListener();
		// The tour needs at least one stage tab, because its steps point at the selected stage's
		// operator and spec controls; addStage(false) adds one without running any output.
		if (showFeatureTour) {
			addStage(false);
			showFeatureTour();
		}
	}

	public AggregationComposite(final Composite parent, int style, boolean isViewEditor, Connection3 connection3,
								String database, String collection, boolean isNewView, AppWindow appWindow) {
		super(parent, style, connection3);
		this.isViewEditor = isViewEditor;
		this.creatingView = isNewView;
		showViewOption = true;

		// Each registration with the connection tree is paired with a dispose listener that undoes
		// it, so tree events stop reaching a disposed editor; the attach and detach pair below
		// follows the same rule.
		AppWindow.getInstance().getConnectionTree().register(this);
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				AppWindow.getInstance()
						.getConnectionTree()
						.unregister(AggregationComposite.this);
			}
		});

		AppWindow.getInstance().getConnectionTree().attach(this);
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				AppWindow.getInstance()
						.getConnectionTree()
						.detach(AggregationComposite.this);
			}
		});

		this.appWindow = appWindow;
		setLayout(LayoutBuilder.create().build());

		// The collection picker row comes first, then the toolbar, then the tab folder. Building
		// the folder's tabs creates pipelineEditor, pipelineView, queryCodeTab, explainPlanView
		// and the option controls that later methods use.
		createEditor(this, connection3, database, collection);
		WidgetUtils.applyTheme(this);
		createToolbar(this);

		editorComposite = new Composite(this, SWT.NONE);
		editorComposite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		editorComposite.setLayout(LayoutBuilder.create()
				.margins(0, 0)
				.margins(8, 8, 0, 8)
				.build());

		tabFolder = new BaseTabFolder(editorComposite, true);
		tabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		// The stage pane is built before the Query Code tab, and stage tabs are later inserted
		// right after the Pipeline tab. With three stages the order is Pipeline, stages 1 to 3,
		// Query Code, Explain, Options.
		pipelineTab = tabFolder.addTab(PIPELINE_TAB_TEXT, createStagePane(tabFolder));

		CTabItem queryCodeTab = tabFolder.createTabWithTip("Query Code", "The equivalent query code in the selected language.", createQueryCodeTab(tabFolder));

		explainTab = tabFolder.createTabWithTip("Explain", "See query explanation", createExplainTab(tabFolder));
		tabFolder.addTab("Options", createOptionsTab(tabFolder));

		// After a tab switch, this refreshes the newly shown results (except on Explain),
		// regenerates the query code, reloads an outdated explain plan when Explain comes up,
		// updates the run and export buttons and takes focus back.
		tabFolder.addSelectionListener(
				new SelectionAdapter() { // Refresh run/export button enabled states after visible tab changes
					@Override
					public void widgetSelected(SelectionEvent sEvent) {
						CTabItem tab = tabFolder.getSelection();
						if (!tab.equals(explainTab) && !tab.equals(queryCodeTab.getControl())) {
							refresh();
						}
						refreshQueryCode();

						if (explainOutdated && tab.equals(explainTab)) {
							refreshExplainPlan();
						}
						updateActionState();
						AggregationComposite.this.setFocus();
					}
				});

		tabFolder.setSelection(0);

		// Builds the first current and previous commands and resets run kinds while stageEntries
		// is still empty.
		updateStageTabs(0, true);

		tabFolder.addSelectionListener(new CheckTabSelectionOnClose(this));
		tabFolder.addSelectionListener(new TabSelectionListener(this, queryCodeTab));
		// Activating the folder moves keyboard traversal to the stage level.
		tabFolder.addListener(SWT.Activate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.type == SWT.Activate) {
					tabLevel = TabLevel.STAGES;
				}
			}
		});
		updateStageButtons();

		// A value that does not parse as an integer falls back to 0, meaning no delay; the field
		// keeps its default 0 when the property is absent.
		if (System.getProperties().containsKey("3t.aggExecDelay")) {
			String strExecDelay = Strings.nullToEmpty(System.getProperty("3t.aggExecDelay"));
			try {
				execDelayMs = Integer.parseInt(strExecDelay);
			} catch (NumberFormatException nfe) {
				execDelayMs = 0;
			}
		}

		// Controller without a tab item; the tab-bound constructor replaces it with its own.
		aggregationBuilder = new QueryController(this, null);
	}

	/**
	 * Runs at most once per settings store, because the feature_tour_aggregation_tab flag is set
	 * to 1 before the overlay starts; the whole tour is skipped when the FeatureTour setting is
	 * "A". Steps 1 and 2 capture the selected stage's controls when they are registered, so a
	 * stage tab must already be selected.
	 */
	private void showFeatureTour() {
		if (AppSettings.getInstance().get(SettingKey.FeatureTour).equals("A")) {
			return;
		}
		if (AppSettings.getInstance().getStore().getInt("feature_tour_aggregation_tab") == 1) {
			return;
		}
		AppSettings.getInstance().getStore().putInt("feature_tour_aggregation_tab", 1);
		TourOverlay.start(getShell());
		TourOverlay.getInstance().reset();
		getShell().addControlListener(new TourShellListener(this));
		TourOverlay.getInstance().addStep(0, () -> {
			TourOverlay.getInstance().reset();
		}, null);
		TourOverlay.getInstance().addStep(1, () -> {
			TourOverlay.getInstance().highlightStageOperator(getTabForStage(getSelectedStage()).getOperatorControl());
		}, getTabForStage(getSelectedStage()).getOperatorControl());
		TourOverlay.getInstance().addStep(2, () -> {
			TourOverlay.getInstance().highlightStageSpec(getTabForStage(getSelectedStage()).getSpecControl());
		}, getTabForStage(getSelectedStage()).getSpecControl());
		TourOverlay.getInstance().addStep(3, () -> {
			TourOverlay.getInstance().highlightTabs(tabFolder);
		}, tabFolder);
		TourOverlay.getInstance().addStep(4, () -> {
			TourOverlay.getInstance().highlightToolBar(toolBar);
		}, toolBar);
		TourOverlay.getInstance().addStep(5, () -> {
			TourOverlay.getInstance().finish();
		}, null);
	}

	/**
	 * Index of the first stage tab, one past the Pipeline tab, or 0 if the Pipeline tab is
	 * missing. With the layout built in the constructor it is 1.
	 */
	final int getStageTabOffset() {
		for (int i = 0; i < tabFolder.getItemCount(); ++i) {
			if (tabFolder.getItem(i).equals(pipelineTab)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Restores a tab from a SavedState. The connection is null at construction; restoreConnection
	 * attaches it later and then reloads stage operators, index names and the explain plan. Stages
	 * are read before their tabs because readStageTabs pairs each tab document with the stage at
	 * the same index.
	 */
	AggregationComposite(SavedState state, ParamMap params) {
		this((Composite) params.get("parent"), (Integer) state.get("style"),
				(Boolean) state.get("isViewEditor"), null, (String) state.get("database"),
				(String) state.get("collectionOrView"),
				(Boolean) state.get("creatingView"),
				(AppWindow) params.get("appWindow"), (DTabItem) params.get("tabItem"), false);
		if (state.get("viewName") != null) {
			viewName = (String) state.get("viewName");
		}
		if (state.get("showAutomaticProposals") != null) {
			this.setShowAutomaticProposals((Boolean) state.get("showAutomaticProposals"));
		}
		// States of version 1 keep the disk-use flag elsewhere, so it is taken from the bag that
		// CopyOperation.getCurrent() holds; newer states keep it under allowDiskUse.
		if (state.getVersion() < 2) {
			restoreSelection(allowDiskUseButton, "allowDiskUse");
			resetAllowDiskUse();
		} else if (state.get("allowDiskUse") != null) {
			allowDiskUseButton.setSelection((Boolean) state.get("allowDiskUse"));
		}
		allowDiskUse = allowDiskUseButton.getSelection();
		readSettings(state);
		readExtras(state);
		readStages(state);
		readStageTabs(state);
		restoreConnection(state, (Consumer<Connection3>) connection -> {
			editor.setConnection(connection);
			for (StageTab stageTab : (List<StageTab>) stageTabs) {
				stageTab.clearOperators();
				stageTab.reloadOperators();
			}
			indexHintOptions.setIndexNameSupplier((Supplier<Collection>) this::getIndexNames);
			indexHintOptions.refreshIndexNames();
			getParent().redraw();
			if (tabFolder.getSelection() == explainTab) {
				refreshExplainPlan();
			}
		});
		// If the weight or tab-index keys are absent, unboxing null throws, and the rest of this
		// block, tab selection included, is skipped without error.
		try {
			splitter.setWeights(new int[]{
					(Integer) state.get("pipelineWeight"),
					(Integer) state.get("outputWeight")
			});
			int selTabIndex = (Integer) state.get("selTabIdx");
			if (selTabIndex >= 0 && selTabIndex < tabFolder.getItemCount()) {
				tabFolder.setSelection(selTabIndex);

				refreshQueryCode();
				updateStageButtons();
			}
		} catch (Exception e) {
			//ignore
		}
		// The collapsed output header is rebuilt rather than restored, because getState records
		// only whether its composite is alive.
		if ((Boolean) state.getOrDefault("isPipelineOutputCollapsed", false)) {
			this.collapsePipelineOutput();
		}
	}

	/**
	 * Passes the flag on to every existing stage tab.
	 */
	public void setShowAutomaticProposals(boolean showAutomaticProposals) {
		this.showAutomaticProposals = showAutomaticProposals;
		for (StageTab stageTab : ((List<StageTab>) stageTabs)) {
			stageTab.setShowAutomaticProposals(showAutomaticProposals);
		}
	}

	@Override
	public void setPipelineStages(List stages) {
		// Does nothing until the collection picker exists.
		if (editor == null) {
			return;
		}
		editor.setPipelineStages(stages);
		setConnection(editor.getConnection());
	}

	@Override
	public int confirmEdit(Connection3 connection3, String parentId) {
		if (editor == null) {
			return 0;
		}
		int editResult = editor.confirmEdit(connection3, "Aggregation Editor");
		if (editResult == 1) {
			aggregateTarget.setTarget(editor.getDatabase(), editor.getCollection());
		} else {
			onEditorChanged();
		}
		return editResult;
	}

	@Override
	public void onCollectionRenamed(Connection3 connection, DatabaseNode database, CollectionNode collection, String newName) {
		DTabItem tabItem = getTabItem();
		if (WidgetUtils.isDisposed(tabItem)) {
			return;
		}
		if (connection != null && database != null && collection != null
				&& getConnection() != null && getConnection().getId().equals(connection.getId())
				&& getDatabaseName().equals(database.getName())) {
			if (isViewEditor && !creatingView && getViewName().equals(collection.getName())) {
				setViewName(newName);
				showDefaultCollectionName();
			} else if (getDefaultCollectionName().equals(collection.getName())) {
				editor.setCollectionName(newName);
				showDefaultCollectionName();
				TabNavigation.setPath(tabItem, NavigationType.COLLECTION,
						TextUtils2.decorate(database.getName(), database.getAlias()),
						TextUtils2.decorate(newName, collection.getAlias()));
				if (isViewEditor && !creatingView) {
					setDirty(true);
				}
			}
		}
		aggregateTarget.setTarget(editor.getDatabase(), editor.getCollection());
		refreshQueryCode();
		reloadExplain();
	}

	@Override
	public void onCollectionChanged(Connection3 connection, String database, String collection) {
		if (connection != null && getConnectionName() != null && getConnectionName().equals(connection.getConnectionName())
				&& getDatabaseName() != null && getDatabaseName().equals(database)
				&& (collection == null || getViewName() != null && getViewName().equals(collection)
						|| getDefaultCollectionName() != null && getDefaultCollectionName().equals(collection))) {
			showDefaultCollectionName();
		}
	}

	@Override
	public boolean checkServerVersion(ServerVersion version) {
		return super.checkServerVersion(version);
	}

	public boolean isViewEditor() {
		return isViewEditor;
	}

	public boolean isCreatingView() {
		return creatingView;
	}

	/**
	 * Only the last path element is shown; for example, pipelines/sales.js shows as sales.js.
	 */
	public void showFileName(String path) {
		File f = new File(path);

		setTabName(f.getName());
	}

	private void setTabName(String name) {
		if (WidgetUtils.findTabItem(this) != null) {
			setTabText(name);
		}
	}

	@Override
	public String getDatabaseName() {
		return editor.getDatabase();
	}

	@Override
	public String getDefaultCollectionName() {
		return editor.getCollection();
	}

	@Override
	public void showDefaultCollectionName() {
		if (isViewEditor && !creatingView) {
			if (!StringUtils.isBlank(viewName)) {
				setTabText(viewName);
			}
		} else {
			super.showDefaultCollectionName();
		}
	}

	private RecentFiles createStore() {
		return new RecentFiles(ToolTab.AGGREGATION.getStoreKey());
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * Returns the result view of the Pipeline tab or of a stage tab, and null for Query Code,
	 * Explain, Options or when nothing is selected.
	 */
	public DocsView getActiveDocsView() {
		CTabItem selection = tabFolder.getSelection();
		if (selection == null) {
			return null;
		}

		if (selection.getText().equals(PIPELINE_TAB_TEXT)) {
			return pipelineView.getDocsView();
		} else if (selection.getControl() instanceof StageTab) {
			return ((StageTab) selection.getControl()).getDocsView();
		}
		return null;
	}

	public void refreshState() {
		updateActionState();
		refreshProposals();
	}

	@Override
	public void openInTree() {
		if (!canOpenInTree()) {
			return;
		}

		AppWindow.getInstance()
				.selectMember(getConnection(), getDatabaseName(), getDefaultCollectionName());
	}

	/**
	 * Maps the selected tab to a stage: the Pipeline tab yields the stage list panel's output
	 * stage, a stage tab yields its entry, and anything else yields null. With three stages and
	 * offset 1, tab 2 gives stageEntries[1] (position 2), while tab 4 (Query Code) gives 4 - 1 =
	 * 3, which is past the list, so null.
	 */
	final Stage getSelectedStage() {
		int tabIndex = tabFolder.getSelectionIndex();
		int offsetTabIndex = getStageTabOffset();
		if (tabIndex == offsetTabIndex - 1) {
			return pipelineEditor.getOutputStage();
		} else if (tabIndex < offsetTabIndex) {
			return null;
		}
		tabIndex -= offsetTabIndex;
		return tabIndex < stageEntries.size() ? (Stage) stageEntries.get(tabIndex) : null;
	}

	@Override
	public void refresh() {
		CTabItem selectedTab = tabFolder.getSelection();
		if (selectedTab == null) {
			return;
		}

		if (selectedTab.getText().equals(PIPELINE_TAB_TEXT)) {
			pipelineView.refresh();
		} else if (selectedTab.getControl() instanceof StageTab) {
			((StageTab) selectedTab.getControl()).refresh();
		} else if (selectedTab.getControl() == queryCodeTab) {
			refreshQueryCode();
		} else if (selectedTab.getControl() == explainPlanView) {
			explainOutdated = false;
			refreshExplainPlan();
		}
	}

	private void reloadExplain() {
		explainOutdated = false;
		refreshExplainPlan();
	}

	/**
	 * Enables buttons by tab. Pipeline and stage tabs depend on whether their output has run and
	 * holds results; Query Code and Explain can run but not export; other tabs can do neither. A
	 * disposed selection returns without touching the window's state.
	 */
	public void updateActionState() {
		if (this.isDisposed()) {
			return;
		}

		CTabItem selectedTab = tabFolder.getSelection();
		boolean canRun;
		boolean canExport;
		if (selectedTab == null) {
			canRun = canExport = false;
		} else if (selectedTab.isDisposed()) {
			return;
		} else if (selectedTab.getText().equals(PIPELINE_TAB_TEXT)) {
			canRun = pipelineView.hasRun();
			canExport = pipelineView.hasResults();
		} else if (selectedTab.getControl() instanceof StageTab) {
			StageTab stageTab = (StageTab) selectedTab.getControl();
			canRun = stageTab.hasRun();
			canExport = stageTab.hasResults();
		} else if (selectedTab.getControl() == queryCodeTab) {
			canRun = true;
			canExport = false;
		} else if (selectedTab.getControl() == explainPlanView) {
			canRun = true;
			canExport = false;
		} else {
			canRun = canExport = false;
		}

		appWindow.applyState(this.getShell(), canRun, canExport);
	}

	@Override
	public void export() {
		// Only views that implement DuplicateCollectionListener can export, and a view without a
		// connection is given the editor's connection first.
		DocsView docsView = getActiveDocsView();
		if (docsView instanceof DuplicateCollectionListener) {
			if (docsView.getConnection() == null) {
				docsView.setConnection(getConnection());
			}
			((DuplicateCollectionListener) docsView).export();
		} else {
			MessageDialogs.showError(getShell(), "Export", "No exportable results");
		}
	}

	@Override
	public void exportTo(ExportOptions options) {
		DocsView docsView = getActiveDocsView();
		if (docsView instanceof DuplicateCollectionListener) {
			((DuplicateCollectionListener) docsView).exportTo(options);
		}
		appWindow.refreshViews();
	}

	public void setLocked(boolean isLocked) {
		WidgetUtils.setEnabledRecursively(editor, !isLocked);
	}

	public void setShowViewOptionFlag(boolean bShow) {
		showViewOption = bShow;
	}

	/**
	 * Each picker callback retargets the current command, refreshes the index hint names (the hint
	 * controls are absent before the options tab is built or below server 3.6), regenerates the
	 * query code and updates the buttons. Server and database changes also reload stage operators,
	 * because the compatible operators depend on server version, database and collection.
	 */
	private void createEditor(Composite parent, Connection3 connection3, String database,
							  String collection) {
		Composite editorComposite = new Composite(parent, SWT.NONE);
		editorComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		editorComposite.setLayout(LayoutBuilder.create().spacing(8, 5).columns(2).build());

		editor =
				CollectionEditor.create(
						editorComposite, connection3, database, collection, ObjectKind.COLLECTION);
		editor.setOnServerChanged(
				() -> {
					setConnection(editor.getConnection());
					onEditorChanged();
					aggregateTarget.setTarget(editor.getDatabase(), editor.getCollection());
					if (indexHintOptions != null) {
						indexHintOptions.refreshIndexNames();
					}
					refreshQueryCode();
					updateStageOperators();
					refreshState();
				});
		editor.setOnDatabaseChanged(
				() -> {
					onEditorChanged();
					aggregateTarget.setTarget(editor.getDatabase(), editor.getCollection());
					if (indexHintOptions != null) {
						indexHintOptions.refreshIndexNames();
					}
					refreshQueryCode();
					updateStageOperators();
					refreshState();
				});
		editor.setOnCollectionChanged(
				() -> {
					onEditorChanged();
					aggregateTarget.setTarget(editor.getDatabase(), editor.getCollection());
					if (indexHintOptions != null) {
						indexHintOptions.refreshIndexNames();
					}
					refreshQueryCode();
					refreshState();
				});
	}

	private void updateStageOperators() {
		// Rebuilds the operator lists of every stage tab, then reports any stages whose operators
		// are now incompatible.
		List<StageOperator> compatibleStages = StageOperator.getCompatibleOperators(getConnection().getServerVersion(), getDatabaseName(), getDefaultCollectionName());
		stageTabs.forEach(stageTab -> {
			((StageTab) stageTab).clearOperators();
			((StageTab) stageTab).setOperators(compatibleStages);
		});
		showUnsupportedStagesWarning();
	}

	/**
	 * Collects the positions of stages whose operator is unknown or not in the compatible list,
	 * and warns once with a list such as [2, 4]; nothing is shown when every stage is supported.
	 */
	private void showUnsupportedStagesWarning() {
		List<StageOperator> compatibleStages = StageOperator.getCompatibleOperators(getConnection().getServerVersion(), getDatabaseName(), getDefaultCollectionName());
		List<Integer> unsupportedStageIndexes = new ArrayList<>();
		stageEntries.forEach(stage -> {
			StageOperator stageOp = StageOperator.fromOperatorName(((Stage) stage).getOperatorName());
			if (stageOp == null || !compatibleStages.contains(stageOp)) {
				unsupportedStageIndexes.add(((Stage) stage).position);
			}
		});
		if (unsupportedStageIndexes.isEmpty()) {
			return;
		}
		String title = "Unsupported Stages";
		String body = TextUtils2.pluralize("Stage", unsupportedStageIndexes.size()) + ": " + unsupportedStageIndexes
				+ " cannot be run in this server due to version. Please revise your pipeline."
				+ "\nFor more details, https://docs.mongodb.com/manual/reference/operator/aggregation-pipeline/";
		MessageDialogs.showWarning(this.getShell(), title, body);
	}

	/**
	 * A file-backed editor keeps its file name as the tab text; any other editor switches the tab
	 * text to the new collection and rebuilds the commands.
	 */
	private void onEditorChanged() {
		setDirty(true);
		if (isFileBacked()) {
			return;
		}

		setTabText(editor.getCollection());

		updateStageTabs(0, true);
	}

	/**
	 * The item is inserted at toolbar index 0, so it leads the toolbar. Its text, tooltip and icon
	 * depend on whether a new view is being created; setUpdateViewLabel switches them to update
	 * mode after the first save.
	 */
	private void createSaveViewItem(ToolBar parent) {
		saveViewItem = new ToolItem(parent, SWT.PUSH, 0);
		saveViewItem.addSelectionListener(new SaveViewListener(this));
		WidgetUtils.addSeparator(parent);
		saveViewItem.setText(
				isViewEditor ? (isCreatingView() ? "Save view" : "Update View") : "");
		saveViewItem.setToolTipText(
				isViewEditor ? (isCreatingView() ?
						"Save view to use the current aggregate query"
						: "Updates the read-only view to use the current aggregate query") : "");

		saveViewItem.setImage(
				isViewEditor ? (isCreatingView() ? IconLoader.load(IconName.ViewAdd) : IconLoader.load(IconName.ViewEdit))
						: null);
	}

	/**
	 * Builds the main toolbar, and each pop-up menu is disposed together with the editor. The load
	 * item is a drop-down with the saved-queries feature and a plain file button without it; the
	 * history item exists only with the feature.
	 */
	private void createToolbar(Composite parent) {
		Composite toolbar = new Composite(parent, SWT.NONE);
		toolbar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		toolbar.setLayout(LayoutBuilder.create().spacing(8, 5).build());

		toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(toolbar);
		toolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());

		if (isViewEditor()) {
			createSaveViewItem(toolBar);
		}

		final Menu loadMenu = new Menu(this.getShell(), SWT.POP_UP);
		addDisposeListener(disposeEvent -> loadMenu.dispose());
		WidgetUtils.registerMenu(toolBar, loadMenu);
		if (AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
			loadMenu.addMenuListener(new LoadMenuListener(this, loadMenu));
		}

		final Menu saveMenu = new Menu(this.getShell(), SWT.POP_UP);
		addDisposeListener(disposeEvent -> saveMenu.dispose());
		WidgetUtils.registerMenu(toolBar, saveMenu);
		saveMenu.addMenuListener(new SaveMenuListener(this, saveMenu));

		final Menu addMenu = new Menu(this.getShell(), SWT.POP_UP);
		addDisposeListener(disposeEvent -> addMenu.dispose());
		WidgetUtils.registerMenu(toolBar, addMenu);

		AcceleratorMenuItem miAddDefault = new AcceleratorMenuItem(addMenu, SWT.PUSH);
		miAddDefault.setText("&Add New Stage");
		miAddDefault.addListener(SWT.Selection, e -> addStage(true));

		AcceleratorMenuItem addBefore = new AcceleratorMenuItem(addMenu, SWT.PUSH);
		addBefore.setText("Add New Stage &Before Selected Stage");
		// The before and after items pass the selected stage's position and its position + 1 to
		// insertStage; nothing happens when no stage is selected.
		addBefore.addListener(SWT.Selection, e -> onSelectedStage(stage -> insertStage(stage.getPosition(), true)));

		AcceleratorMenuItem addAfter = new AcceleratorMenuItem(addMenu, SWT.PUSH);
		addAfter.setText("Add New Stage A&fter Selected Stage");
		addAfter.addListener(SWT.Selection, e -> onSelectedStage(stage -> insertStage(stage.getPosition() + 1, true)));

		addMenu.addMenuListener(MenuListener.menuShownAdapter(e -> {
			ShortcutHints.applyShortcut(miAddDefault, Action2.AGGREGATION_ADD_NEW_STAGE);
		}));

		runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setImage(IconLoader.load(IconName.Run));
		runItem.setText("Run");
		ShortcutHints.setToolTip(runItem, "Run full pipeline", Action2.AGGREGATION_RUN_PIPELINE);
		runItem.addSelectionListener(new RunPipelineListener(this));

		WidgetUtils.addSeparator(toolBar);

		addStageItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		addStageItem.setImage(IconLoader.load(IconName.Add));
		addStageItem.setText("Add stage");
		addStageItem.setToolTipText("Add a new stage to the pipeline");
		addStageItem.addSelectionListener(new AddStageDropDownListener(this, addMenu));
		addMenu.addMenuListener(new AddMenuStateListener(this, addBefore, addAfter));

		WidgetUtils.addSpacer(toolBar, 4);

		removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setImage(IconLoader.load(IconName.Delete));
		removeItem.setText("Remove stage");
		removeItem.setToolTipText("Delete the selected stage from the pipeline");
		removeItem.addSelectionListener(new RemoveStageListener(this));

		duplicateItem = new ToolItem(toolBar, SWT.PUSH);
		duplicateItem.setImage(IconLoader.load(IconName.Duplicate));
		duplicateItem.setText("Duplicate stage");
		duplicateItem.setToolTipText("Duplicate the selected stage");
		duplicateItem.addListener(SWT.Selection, e -> onSelectedStage(this::duplicateStage));

		WidgetUtils.addSeparator(toolBar);

		moveUpItem = new ToolItem(toolBar, SWT.PUSH);
		moveUpItem.setImage(IconLoader.load(IconName.MoveUp));
		ShortcutHints.setToolTip(moveUpItem, "Move the selected stage up to earlier in the pipeline", Action2.AGGREGATION_MOVE_STAGE_UP);
		moveUpItem.addListener(SWT.Selection, e -> onSelectedStage(stage -> moveStageUp(stage, true)));

		moveDownItem = new ToolItem(toolBar, SWT.PUSH);
		moveDownItem.setImage(IconLoader.load(IconName.MoveDown));
		ShortcutHints.setToolTip(moveDownItem, "Move the selected stage down to later in the pipeline", Action2.AGGREGATION_MOVE_STAGE_DOWN);
		moveDownItem.addListener(SWT.Selection, e -> onSelectedStage(stage -> moveStageDown(stage, true)));

		WidgetUtils.addSeparator(toolBar);

		boolean areSavedQueriesEnabled = AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY);

		loadItem = new ToolItem(toolBar, areSavedQueriesEnabled ? SWT.DROP_DOWN : SWT.PUSH);
		loadItem.setText(areSavedQueriesEnabled ? "Load query" : "Load file");
		loadItem.setImage(IconLoader.load(areSavedQueriesEnabled ? IconName.Open : IconName.OpenFile));
		loadItem.addSelectionListener(new LoadItemListener(this, loadMenu, areSavedQueriesEnabled));
		ShortcutHints.setToolTip(loadItem, areSavedQueriesEnabled ? "Open saved query manager" : "Open file", Action2.MAIN_MENU_QUERY_LOAD_QUERY);

		saveItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		saveItem.setText(areSavedQueriesEnabled ? "Save query" : "Save file");
		saveItem.setImage(IconLoader.load(IconName.Save));
		saveItem.addSelectionListener(new SaveItemListener(this, saveMenu, areSavedQueriesEnabled));
		ShortcutHints.setToolTip(saveItem, "Save the current query", Action2.MAIN_MENU_QUERY_SAVE_QUERY);

		WidgetUtils.addSpacer(toolBar, 4);
		if (areSavedQueriesEnabled) {
			WidgetUtils.addSpacer(toolBar, 4);
			historyItem = new ToolItem(toolBar, SWT.PUSH);
			historyItem.setImage(IconLoader.load(IconName.History));
			historyItem.setText("Query history");
			historyItem.setToolTipText("Search query history");
			historyItem.addSelectionListener(new QueryHistoryListener(this));
		}

		WidgetUtils.addSeparator(toolBar);

		ToolItem copyItem = new ToolItem(toolBar, SWT.PUSH);
		copyItem.setImage(IconLoader.load(IconName.Copy));
		copyItem.setText("Copy");
		copyItem.setToolTipText("Copies the current aggregate query to the clipboard");
		copyItem.addListener(SWT.Selection, e -> copyQuery());

		ToolItem pasteItem = new ToolItem(toolBar, SWT.PUSH);
		pasteItem.setImage(IconLoader.load(IconName.Paste));
		pasteItem.setText("Paste");
		pasteItem.setToolTipText("Pastes an aggregate query from the clipboard");
		pasteItem.addListener(SWT.Selection, e -> pasteQuery());
	}

	/**
	 * Snapshot of the current script text, stamped with the current time; it is used to save,
	 * update and compare bookmarks.
	 */
	private AggregationBookmarkType newBookmarkFromCurrent() {
		String queryText = getQueryText();
		return new AggregationBookmarkType(queryText, Instant.now());
	}

	private void addLoadQueryMenuItem(Menu loadMenu) {
		if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
			return;
		}

		AcceleratorMenuItem loadItem = new AcceleratorMenuItem(loadMenu, SWT.NONE);
		loadItem.setText("&Load query");
		loadItem.setImage(IconLoader.load(IconName.Open));
		loadItem.addListener(SWT.Selection, e -> openLoadQueryDialog());
		ShortcutHints.applyShortcut(loadItem, Action2.MAIN_MENU_QUERY_LOAD_QUERY);
	}

	@Override
	public void openLoadQueryDialog() {
		if (!AppInfo.checkFeature(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
			return;
		}
		createBookmarkDialog(false).open();
	}

	final void addLoadFileMenuItem(Menu loadMenu) {
		AcceleratorMenuItem loadItem = new AcceleratorMenuItem(loadMenu, SWT.NONE);
		loadItem.setText("&Load file");
		loadItem.setImage(IconLoader.load(IconName.OpenFile));
		loadItem.addListener(SWT.Selection, e -> openFileDialog());
		ShortcutHints.applyShortcut(loadItem, Action2.MAIN_MENU_FILE_OPEN_FILE);
	}

	final void openFileDialog() {
		this.tabLevel = TabLevel.TOP_LEVEL_TAB;
		this.appWindow.openDocument((RecentAction) this);
	}

	private void addSaveQueryMenuItem(Menu saveMenu) {
		if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY) || isViewEditor()) {
			return;
		}

		AcceleratorMenuItem saveItem = new AcceleratorMenuItem(saveMenu, SWT.NONE);
		saveItem.setText("&Save query");
		saveItem.setImage(IconLoader.load(IconName.Save));
		saveItem.addListener(SWT.Selection, e -> saveQuery());
		ShortcutHints.applyShortcut(saveItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY);
	}

	@Override
	public boolean saveQuery() {
		AggregationBookmarkType currentBookmark = newBookmarkFromCurrent();
		AggregationBookmarkType selectedBookmark = (AggregationBookmarkType) this.aggregationBuilder.getCurrentBookmark();
		if (selectedBookmark != null) {
			return updateBookmark(selectedBookmark, currentBookmark, QueryActionSource.QUERY_SAVE_BUTTON);
		} else {
			return saveBookmarkAs(currentBookmark, false, QueryActionSource.QUERY_SAVE_AS_BUTTON);
		}
	}

	final void addSaveQueryAsMenuItem(Menu saveMenu) {
		if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
			return;
		}

		AcceleratorMenuItem saveAsItem = new AcceleratorMenuItem(saveMenu, SWT.NONE);
		saveAsItem.setText("&Save query as");
		saveAsItem.setImage(IconLoader.load(IconName.SaveAs));
		saveAsItem.addListener(SWT.Selection, e -> saveQueryAs());
		ShortcutHints.applyShortcut(saveAsItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY_AS);
	}

	@Override
	public boolean saveQueryAs() {
		AggregationBookmarkType currentBookmark = newBookmarkFromCurrent();
		AggregationBookmarkType selectedBookmark = (AggregationBookmarkType) this.aggregationBuilder.getCurrentBookmark();
		if (selectedBookmark != null) {
			currentBookmark.setParentId(selectedBookmark.getParentId());
			currentBookmark.setName(selectedBookmark.getName());
		}

		return saveBookmarkAs(currentBookmark, selectedBookmark != null, QueryActionSource.QUERY_SAVE_AS_BUTTON);
	}

	final void addSaveFileMenuItem(Menu saveMenu) {
		if (isViewEditor()) {
			return;
		}

		AcceleratorMenuItem saveItem = new AcceleratorMenuItem(saveMenu, SWT.NONE);
		saveItem.setText("&Save file");
		saveItem.setImage(IconLoader.load(IconName.SaveAsFile));
		saveItem.addListener(SWT.Selection, e -> saveFile());
		ShortcutHints.applyShortcut(saveItem, Action2.MAIN_MENU_FILE_SAVE_FILE);
	}

	/**
	 * Resets the traversal level before handing the save to the application window.
	 */
	final void saveFile() {
		this.tabLevel = TabLevel.TOP_LEVEL_TAB;
		AppWindow.getInstance().save(this);
	}

	final void addSaveFileAsMenuItem(Menu saveMenu) {
		AcceleratorMenuItem saveItem = new AcceleratorMenuItem(saveMenu, SWT.NONE);
		saveItem.setText("&Save file as");
		saveItem.setImage(IconLoader.load(IconName.SaveAsFile));
		saveItem.addListener(SWT.Selection, e -> saveFileAs());
		ShortcutHints.applyShortcut(saveItem, Action2.MAIN_MENU_FILE_SAVE_FILE_AS);
	}

	private void saveFileAs() {
		this.tabLevel = TabLevel.TOP_LEVEL_TAB;
		AppWindow.getInstance().saveAs(this);
	}

	/**
	 * In view editors the label reads "Create View" or "Update View" depending on the mode; other
	 * editors get a create-from-query label.
	 */
	final void addCreateViewMenuItem(final Menu parentMenu) {
		AcceleratorMenuItem miCreate = new AcceleratorMenuItem(parentMenu, SWT.NONE);
		miCreate.setImage(IconLoader.load(IconName.ViewAdd));
		miCreate.addListener(SWT.Selection, (e) -> createView());
		miCreate.setText(isViewEditor() ? ((isCreatingView() ? "Create" : "Update") + " Vie&w")
				: "Create view from this aggregate query");
	}

	/**
	 * Appends a Save cascade and a Load cascade to the given menu. The Save cascade holds query
	 * save and save-as, then file save and save-as, then view creation when showViewOption is set.
	 * Query items are omitted without the saved-queries feature, and the plain save-query and
	 * save-file items are omitted in view editors.
	 */
	public void addFileMenus(Menu parentMenu) {
		MenuUtils.appendSeparator(parentMenu);

		Menu saveMenu = new Menu(parentMenu);
		AcceleratorMenuItem saveMenuItem = new AcceleratorMenuItem(parentMenu, SWT.CASCADE);
		saveMenuItem.setImage(IconLoader.load(IconName.Save));
		saveMenuItem.setText("&Save");
		saveMenuItem.setMenu(saveMenu);
		addSaveQueryMenuItem(saveMenu);
		addSaveQueryAsMenuItem(saveMenu);

		MenuUtils.appendSeparator(saveMenu);
		addSaveFileMenuItem(saveMenu);
		addSaveFileAsMenuItem(saveMenu);

		//add menu item only if flag "showViewOption" is true
		if (showViewOption) {
			MenuUtils.appendSeparator(saveMenu);
			addCreateViewMenuItem(saveMenu);
		}

		Menu loadMenu = new Menu(parentMenu);

		AcceleratorMenuItem loadMenuItem = new AcceleratorMenuItem(parentMenu, SWT.CASCADE);
		loadMenuItem.setImage(IconLoader.load(IconName.Open));
		loadMenuItem.setText("&Load");
		loadMenuItem.setMenu(loadMenu);
		addLoadQueryMenuItem(loadMenu);
		addLoadFileMenuItem(loadMenu);
	}

	public boolean isShowAutomaticProposals() {
		return showAutomaticProposals;
	}

	private boolean isStageTab(CTabItem tabItem) {
		return this.stageFonts.containsKey(tabItem);
	}

	private boolean isPipelineTab(CTabItem tabItem) {
		return this.pipelineTab == tabItem;
	}

	public void openQueryHistory() {
		if (!AppInfo.checkFeature(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
			return;
		}
		// Opens the query manager on its history tab; without the feature, checkFeature handles
		// the refusal.
		createBookmarkDialog(true).open();
	}

	/**
	 * The dialog loads chosen items through loadFromHistory and saves them through saveBookmarkAs
	 * with the action it reports; items of other types are ignored.
	 */
	private QueryManagerDialog createBookmarkDialog(boolean showingHistory) {
		return new QueryManagerDialog(this.getShell(), QueryManagerTab.AGGREGATION_EDITOR,
				showingHistory ? TabTitleFormat.HISTORY : TabTitleFormat.BOOKMARK, Optional.empty(), bookmarkHistory, bookmarkManager,
				this::loadFromHistory, null, (act, item) -> {
			if (item instanceof AggregationBookmarkType) {
				this.saveBookmarkAs((AggregationBookmarkType) item, false, act);
			}
		});
	}

	@Override
	public QueryController getQueryController() {
		return aggregationBuilder;
	}

	@Override
	public ToolbarEditor getEditor() {
		return editor;
	}

	public void overwriteBookmark(AggregationBookmarkType bookmark) {
		this.updateBookmark(bookmark, this.newBookmarkFromCurrent(), QueryActionSource.QUERY_SAVE_BUTTON);
	}

	/**
	 * File backing is cleared before the path, because setFilePath ignores null while the editor
	 * is file-backed; the editor is then marked clean and the bookmark is selected.
	 */
	private void applyBookmark(AggregationBookmarkType bookmark, boolean isUpdated) {
		this.setFileBacked(false);
		setDirty(false);
		this.setFilePath(null);
		selectBookmark(bookmark, isUpdated);
		showDefaultCollectionName();
	}

	/**
	 * Logs a run of the selected bookmark and notes whether the current text differs from the
	 * saved text.
	 */
	public void logBookmarkExecuted() {
		AggregationBookmarkType activeBookmark = (AggregationBookmarkType) this.aggregationBuilder.getCurrentBookmark();
		if (activeBookmark != null) {
			AggregationBookmarkType tempBookmark = new AggregationBookmarkType(this.getQueryText(), null);
			boolean wasQueryModified = !activeBookmark.hasSameText(tempBookmark);
			ActivityLogger.INSTANCE.logBookmarkExecuted(QueryManagerTab.AGGREGATION_EDITOR.getTabName(), wasQueryModified);
		}
	}

	/**
	 * The new bookmark takes the old one's id, folder and name, so the manager replaces it in
	 * place; the editor then follows the new bookmark and a popup confirms the update. Returns
	 * whether the logger recorded the action.
	 */
	public boolean updateBookmark(AggregationBookmarkType untouchedBookmark, AggregationBookmarkType newBookmark,
								  QueryActionSource actionSource) {
		newBookmark.setId(untouchedBookmark.getId());
		newBookmark.setParentId(untouchedBookmark.getParentId());
		newBookmark.setName(untouchedBookmark.getName());

		boolean actionRecorded = ActivityLogger.INSTANCE.editAndLogBookmark(QueryManagerTab.AGGREGATION_EDITOR, actionSource,
				() -> bookmarkManager.update(untouchedBookmark, newBookmark));

		this.applyBookmark(newBookmark, true);

		PopupNotifier.INSTANCE.show(this.getShell(),
				PopupType.INFO,
				newBookmark.getEscapedName() + " has been successfully updated.");

		return actionRecorded;
	}

	/**
	 * Works on a copy made by a raw-map round trip, so dialog edits never touch the bookmark
	 * passed in. On OK the copy receives a name, a folder and the current time and is added; an
	 * item that the dialog returns from getSavedItem is deleted afterwards. Cancel returns false
	 * with nothing saved.
	 */
	public boolean saveBookmarkAs(AggregationBookmarkType bookmark, boolean showSaveAs, QueryActionSource actionSource) {
		AggregationBookmarkType newBookmark = AggregationBookmarkType.fromRawMap(bookmark.toRawMap(), new AtomicBoolean());

		SaveQueryDialog diag = new SaveQueryDialog(this.getShell(), newBookmark, showSaveAs, QueryManagerTab.AGGREGATION_EDITOR);

		diag.setBlockOnOpen(true);
		if (diag.open() == Window.OK) {
			newBookmark.setName(diag.getName());
			newBookmark.setParentId(diag.getFolderId());
			newBookmark.setTimestamp(Instant.now());

			boolean isAdded = ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.AGGREGATION_EDITOR, actionSource, () -> bookmarkManager.add(newBookmark));

			if (diag.getSavedItem() != null) {
				bookmarkManager.deleteAll(List.of((AggregationBookmarkType) diag.getSavedItem()));
			}

			this.applyBookmark(newBookmark, true);
			PopupNotifier.INSTANCE.show(this.getShell(),
					PopupType.INFO,
					newBookmark.getEscapedName() + " has been successfully saved.");

			return isAdded;
		}
		return false;
	}

	/**
	 * A non-view editor first asks the window whether it may be replaced. A script that fails to
	 * load is reported through logError together with its text, and the toolbar is refreshed
	 * either way.
	 */
	public void loadFromHistory(HistoryItem historyItem, boolean isFromInitLoad) {
		if (!isViewEditor() && !canCloseWithoutPrompt()) {
			return;
		}

		try {
			if (!loadScript(QueryManagerTab.AGGREGATION_EDITOR.name(), historyItem.toString())) {
				return;
			}

			this.applyBookmark((AggregationBookmarkType) historyItem, isFromInitLoad);
		} catch (Exception e) {
			this.logError("Failed to use aggregation from history", new ScriptException(e.getMessage(), e.getCause(), historyItem.toString()));
		}

		refreshToolbar();
	}

	private void setUpdateViewLabel() {
		if (WidgetUtils.isDisposed(saveViewItem)) {
			return;
		}
		saveViewItem.setText("Update View");
		saveViewItem.setToolTipText("Updates the read-only view to use the current aggregate query");
		saveViewItem.setImage(IconLoader.load(IconName.ViewEdit));
	}

	/**
	 * Positions are 1-based. Moving position p down passes indexes p - 1 and p, and moveStage then
	 * inserts at index p, one slot later. The last stage, whose position equals the size, does not
	 * move.
	 */
	void moveStageDown(Stage stage, boolean includeOutputs) {
		if (stage.position < stageEntries.size()) {
			moveStage(stage.position - 1, stage.position, includeOutputs);
		}
	}

	/**
	 * Moving position p up passes indexes p - 1 and p - 3, and moveStage inserts after index p -
	 * 3, that is, at p - 2. For example, position 3 goes from index 2 to index 1; position 1 does
	 * not move.
	 */
	void moveStageUp(Stage stage, boolean includeOutputs) {
		if (stage.position > 1) {
			moveStage(stage.position - 1, stage.position - 3, includeOutputs);
		}
	}

	/**
	 * newIndex names the stage that the moved one lands after, so the target slot is newIndex + 1,
	 * minus one when moving later because the removal shifts later slots down. The tab item is
	 * disposed and recreated at the new slot with the same StageTab control. Positions and labels
	 * are redone from the first slot either side touched, and the commands are rebuilt from there
	 * on.
	 */
	void moveStage(int oldIndex, int newIndex, boolean includeOutputs) {
		if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
			return;
		}
		if (oldIndex == newIndex) {
			return;
		}
		if (oldIndex >= stageEntries.size()) {
			Logger.error("Trying to move non-existing stage entry");
			return;
		}

		// Earliest slot whose stage changed; moving position 4 up gives min(3, 2) = 2.
		int firstInvalidatedIndex = Math.min(oldIndex, newIndex + 1);
		tabFolder.setRedraw(false);
		try {
			Stage stage = (Stage) stageEntries.remove(oldIndex);
			StageTab stageTab = (StageTab) stageTabs.remove(oldIndex);

			CTabItem tab = tabFolder.getItem(oldIndex + getStageTabOffset());
			// The control is detached from the old item before that item is disposed and is then
			// set on the new item, so the same StageTab moves with its stage.
			tab.setControl(null);
			tab.dispose();

			int newTabIndex = newIndex + 1;
			if (newIndex > oldIndex) {
				newTabIndex--;
			}
			stageEntries.add(newTabIndex, stage);
			stageTabs.add(newTabIndex, stageTab);

			tab = createStageTab(newTabIndex, stage);
			tab.setControl(stageTab);

			for (int i = firstInvalidatedIndex; i < stageEntries.size(); ++i) {
				((Stage) stageEntries.get(i)).position = i + 1;
				((StageTab) stageTabs.get(i)).refreshTitle();
				updateStageTabLabel(i);
			}

			if (includeOutputs) {
				selectStage(newTabIndex);
			}
		} finally {
			tabFolder.setRedraw(true);
		}
		refreshStagesFrom(firstInvalidatedIndex);

		refreshToolbar();
		setDirty(true);
	}

	private void setCurrentAggregation(AggregateCommand currentAggregation) {
		aggregateTarget = currentAggregation;
	}

	public AggregateCommand getCurrentAggregation() {
		return aggregateTarget;
	}

	private void setPreviousAggregation(AggregateCommand aggregation) {
		previousAggregation = aggregation;
	}

	public AggregateCommand getPreviousAggregation() {
		return previousAggregation;
	}

	/**
	 * Selects the Pipeline tab and runs all stages, with the last enabled stage as the one the
	 * output belongs to. With no enabled stage, or no stage at all, it runs the empty preview
	 * instead; only the enabled path adds an entry to the shared history.
	 */
	void runFullPipeline() {
		ActivityLogger.INSTANCE.logExecutedEntirePipelineInAggregationScreen(stageEntries.size(), false, AppSettings.getInstance().getSessionId().toString(), isViewEditor || creatingView);

		tabFolder.setSelection(getStageTabOffset() - 1);

		int lastEnabledStageIndex = stageEntries.size() - 1;
		while (lastEnabledStageIndex >= 0
				&& !((Stage) stageEntries.get(lastEnabledStageIndex)).isEnabled()) {
			--lastEnabledStageIndex;
		}

		refreshStageTree();
		if (lastEnabledStageIndex >= 0) {
			AggregateCommand aggregateCommand =
					buildAggregation(stageEntries.size(), false, false, true);
			AggregateCommand previousAggregateCommand = buildAggregation(stageEntries.size(), false, false, false);
			if (aggregateCommand == null) {
				return;
			}
			setCurrentAggregation(aggregateCommand);
			runAggregation(
					aggregateCommand,
					previousAggregateCommand,
					(Stage) stageEntries.get(lastEnabledStageIndex),
					OutputKind.FullPipeline);
			bookmarkHistory.add(new AggregationBookmarkType(getQueryText(), Instant.now()));
			logBookmarkExecuted();
		} else {
			runPipelinePreview();
			logBookmarkExecuted();
		}
	}

	/**
	 * Shows the query planner explanation of the whole pipeline; a pipeline that fails to build
	 * leaves both the panel and the flag unchanged.
	 */
	final void refreshExplainPlan() {
		if (!AppInfo.checkFeature(getShell(), Feature.VISUAL_EXPLAIN)) {
			return;
		}
		AggregateCommand aggregateCommand = buildAggregation(stageEntries.size(), false, false, true);
		if (aggregateCommand != null) {
			explainPlanView.show(aggregateCommand, ExplainMode.QUERY_PLANNER);
			explainOutdated = true;
		}
	}

	/**
	 * Runs with no stages, so runAggregation sends a single empty $match and the output shows the
	 * collection's documents unfiltered.
	 */
	void runPipelinePreview() {
		AggregateCommand aggregateCommand = buildAggregation(0, false, false, true);
		AggregateCommand previousAggregateCommand = buildAggregation(0, false, false, false);
		if (aggregateCommand != null) {
			runAggregation(
					aggregateCommand,
					previousAggregateCommand,
					null,
					OutputKind.FullPipeline);
		}
	}

	/**
	 * The output of the stage at index runs stages 0 through index; showWarning true keeps that
	 * last stage even when it is disabled. For example, index 2 runs the first three stages.
	 */
	void runOutputFromStage(int index) {
		ActivityLogger.INSTANCE.logExecutedOutputFromStageInAggregationScreen(index + 1, stageEntries.size(), false, AppSettings.getInstance().getSessionId().toString(), isViewEditor || creatingView);
		AggregateCommand aggregateCommand = buildAggregation(index + 1, true, false, true);
		AggregateCommand previousAggregateCommand = buildAggregation(index + 1, true, false, false);
		if (aggregateCommand != null) {
			runAggregation(
					aggregateCommand,
					previousAggregateCommand,
					(Stage) stageEntries.get(index),
					OutputKind.Output);
		}
	}

	/**
	 * The input to the stage at index runs only the stages before it, so index 0 runs an empty
	 * pipeline.
	 */
	void runInputToStage(int index) {
		if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
			return;
		}

		ActivityLogger.INSTANCE.logExecutedInputToStageInAggregationScreen(index + 1, stageEntries.size(), false, AppSettings.getInstance().getSessionId().toString(), isViewEditor || creatingView);
		AggregateCommand aggregateCommand = buildAggregation(index, false, false, true);
		AggregateCommand previousAggregateCommand = buildAggregation(index, false, false, false);
		if (aggregateCommand != null) {
			runAggregation(
					aggregateCommand,
					previousAggregateCommand,
					(Stage) stageEntries.get(index),
					OutputKind.Input);
		}
	}

	private Composite createExplainPane(Composite parent) {
		this.explainPlanView = new ExplainPanel(parent);
		return explainPlanView;
	}

	/**
	 * Wraps a code editor bound to the aggregation origin; refreshQueryCode feeds it the current
	 * command.
	 */
	private QueryCodeTab createQueryCodePane(Composite parent) {
		QueryCodeTab tab = new QueryCodeTab(parent);
		QueryCodeEditor queryCodeEditor = new QueryCodeEditor(tab, SWT.NONE, CodeOrigin.AGGREGATION_EDITOR);
		queryCodeEditor.setLayout(LayoutBuilder.create().columns(1).build());
		queryCodeEditor.setEditorLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());
		queryCodeEditor.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		tab.setControl(queryCodeEditor);
		queryCodeEditor.populate();

		return tab;
	}

	/**
	 * Rebuilds the current and previous commands silently over all stages, keeping the last good
	 * ones when a build fails. It then calls setRunKind with false for the pipeline output and,
	 * from index on, for the Output and Input of each stage tab, since outputs past an edited
	 * stage no longer match it; the Input of the stage at index is reset only when includeOutputs
	 * is true.
	 */
	void updateStageTabs(int index, boolean includeOutputs) {
		AggregateCommand aggregateCommand =
				buildAggregation(stageEntries.size(), false, true, true);
		AggregateCommand previousAggregateCommand = buildAggregation(stageEntries.size(), false, true, false);

		if (aggregateCommand != null) {
			setCurrentAggregation(aggregateCommand);
		}
		if (previousAggregateCommand != null) {
			setPreviousAggregation(previousAggregateCommand);
		}
		pipelineView.setRunKind(OutputKind.FullPipeline, false);
		if (index < stageTabs.size()) {
			((StageTab) stageTabs.get(index)).setRunKind(OutputKind.Output, false);
			if (includeOutputs) {
				((StageTab) stageTabs.get(index)).setRunKind(OutputKind.Input, false);
			}

			for (int i = index + 1; i < stageTabs.size(); ++i) {
				((StageTab) stageTabs.get(i)).setRunKind(OutputKind.Input, false);
				((StageTab) stageTabs.get(i)).setRunKind(OutputKind.Output, false);
			}
		}
	}

	/**
	 * Pushes the current command to the Query Code editor, then flags the results as out of date
	 * in its status bar.
	 */
	final void refreshQueryCode() {
		if (!AppInfo.checkFeature(getShell(), Feature.QUERY_CODE_GENERATION)) {
			return;
		}

		((QueryCodeEditor) queryCodeTab.getControl()).setQuery(aggregateTarget, true);
		((QueryCodeEditor) queryCodeTab.getControl()).refreshCode();
		queryCodeTab.getStatusBar().set(MessageKey.RESULTS_OUT_OF_DATE);
		resultsOutOfDate = true;
	}

	/**
	 * Runs a command for the pipeline output or for one stage tab. On the calling thread it takes
	 * a run id, marks the target as running and disables Run for full-pipeline runs; the query
	 * itself runs on a NamedThread. Each result, error or finish goes back through asyncExec and
	 * is shown only if the editor is alive and the run id is still marked valid.
	 */
	private void runAggregation(AggregateCommand aggregateCommand, AggregateCommand previousAggregateCommand,
								Stage stage, OutputKind kind) {
		if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
			return;
		}

		try {
			final Display display = getDisplay();
			// Each run gets a new id, so a run still pending keeps its own entry; the finish
			// callback below marks this id invalid so that a late result is dropped.
			final int queryId = ++executionCounter;
			pendingRuns.put(queryId, true);

			OutputListener outputListener =
					(kind == OutputKind.FullPipeline ? pipelineView : getTabForStage(stage));
			// A stage that has no tab has nowhere to show output, so the run stops before Run is
			// disabled.
			if (outputListener == null) {
				return;
			}
			if (kind == OutputKind.FullPipeline) {
				// For full-pipeline runs, Run stays off until the result, the error handler or the
				// finish callback re-enables it.
				disableRun();
			}
			outputListener.setRunKind(kind, true);
			outputListener.beginRun(
					getConnection(),
					kind,
					() -> {
						if (!WidgetUtils.isAlive(getShell())) {
							return;
						}
						pendingRuns.put(queryId, false);
						outputListener.finishRun(getConnection(), kind);
						if (kind == OutputKind.FullPipeline) {
							enableRun();
						}
					});
			final Instant startedAt = Instant.now();
			// The names are read from the editor's combos here, on the display thread.
			final String databaseName = getDatabaseName();
			final String collectionName = getDefaultCollectionName();
			Runnable runnable =
					() -> {
						try {
							if (isDisposed()) {
								pendingRuns.remove(queryId);
								return;
							}

							MongoDatabase db = editor.getConnection().getDatabase(databaseName);
							MongoCollection<Document> coll = db.getCollection(collectionName);
							// The pipeline is copied so that the stage added below never changes
							// the command; an empty list becomes [{$match: {}}], which matches
							// every document.
							List<Document> pipeline = new LinkedList<>(aggregateCommand.getPipeline());
							if (pipeline.isEmpty()) {
								pipeline.add(new Document("$match", new Document()));
							}

							AggregationOptions options = aggregateCommand.getOptions();
							AggregateIterable results =
									AggregateCommand.applyOptions(coll.aggregate(pipeline), options, aggregateCommand.getReadOptions());

							// A last $out stage of the kind StageOperator flags is written to a
							// collection through toCollection, so there is no cursor and
							// showResults receives null.
							if (StageOperator.isLastStageOutAndAtlasSpecific(pipeline)) {
								results.toCollection();
								Duration duration = Duration.between(startedAt, Instant.now());
								display.asyncExec(
										() -> {
											// This path has no cursor, so a dropped result needs
											// no cleanup.
											Boolean stillValid = (Boolean) pendingRuns.remove(queryId);
											if (isDisposed()) {
												return;
											}
											if (stillValid == null || !stillValid) {
												return;
											}
											outputListener.showResults(
													getConnection(),
													null,
													duration,
													aggregateCommand,
													previousAggregateCommand,
													kind);
											if (kind == OutputKind.FullPipeline) {
												enableRun();
											}
										});
							} else {
								MongoCursor cursor = results.iterator();
								// The delay happens after the cursor is open, so the cursor is
								// held for its length; on interrupt the cursor is closed before
								// the exception is rethrown to the handler below.
								if (execDelayMs > 0) {
									try {
										Thread.sleep(execDelayMs);
									} catch (InterruptedException ie) {
										cursor.close();
										throw ie;
									}
								}
								Duration duration = Duration.between(startedAt, Instant.now());
								display.asyncExec(
										() -> {
											// remove both reads and clears the entry, so a result
											// is shown at most once; the cursor of a dropped
											// result is closed here because nothing else owns it.
											Boolean stillValid = (Boolean) pendingRuns.remove(queryId);
											if (isDisposed()) {
												cursor.close();
												return;
											}
											if (stillValid == null || !stillValid) {
												cursor.close();
												return;
											}
											outputListener.showResults(
													getConnection(),
													cursor,
													duration,
													aggregateCommand,
													previousAggregateCommand,
													kind);
											if (kind == OutputKind.FullPipeline) {
												enableRun();
											}
										});
							}
						} catch (Exception ex) {
							// Errors are shown only for runs that are still valid, after which
							// finishRun ends the target's running state.
							display.asyncExec(
									() -> {
										Boolean stillValid = (Boolean) pendingRuns.remove(queryId);
										if (isDisposed()) {
											return;
										}
										if (stillValid == null || !stillValid) {
											return;
										}
										MessageDialogs.showError(
												getShell(), "Unable to run aggregate", "The following error occurred while attempting to run the aggregate query", ex);
										outputListener.finishRun(getConnection(), kind);
										if (kind == OutputKind.FullPipeline) {
											enableRun();
										}
									});
						}
					};
			new NamedThread(runnable, "AggregationComposite::showResults").start();
		} catch (Exception ex) {
			// Failures while setting up, before the worker starts, are logged and shown at once.
			Logger.warn(ex);
			MessageDialogs.showError(getShell(), "Unable to run query", "Unable to run query", ex);
		}
	}

	/**
	 * Linear lookup by identity of the Stage object; it returns null for a null or unknown stage,
	 * which makes runAggregation return early.
	 */
	StageTab getTabForStage(Stage currentStage) {
		if (currentStage == null) {
			return null;
		}

		for (StageTab tab : (List<StageTab>) stageTabs) {
			if (tab.stage == currentStage) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Loads a parsed AggregateCommand. Disk use defaults to false unless the options set it, and
	 * collation and hint go to the option controls when present. Each pipeline document becomes a
	 * stage named by its first key. A string spec that parses with a non-empty first element is
	 * kept as raw text; otherwise the formatted value is used. New stages are enabled and
	 * editable, and are marked as templates when the spec matches the operator's template.
	 */
	private void loadAggregation(AggregateCommand cmd) {
		allowDiskUse = false;

		AggregationOptions aggrOptions = cmd.getOptions();
		Boolean optionValue = aggrOptions.getAllowDiskUse();
		if (optionValue != null) {
			allowDiskUse = optionValue;
		}
		if (collationOptions != null) {
			Collation collation = aggrOptions.getCollation();
			if (collation != null) {
				collationOptions.setCollation(
						Document.parse(collation.asDocument().toJson()));
			}
		}
		if (indexHintOptions != null) {
			try {
				indexHintOptions.setHint(cmd.getIndexHint());
			} catch (EldaNexException dme) {
				logError("Failed to retrieve index hint", dme);
			}
		}

		// Clearing first also resets the commands and tabs, so the loop below starts numbering
		// from position 1.
		clearStages();
		JsonFormatter fmt = JsonFormatters.getDefault();
		for (Document stage : cmd.getPipeline()) {
			Iterator<String> iter = stage.keySet().iterator();
			if (iter.hasNext()) {
				String name = iter.next();
				Object specObj = stage.get(name);
				String spec = fmt.format(specObj);
				if (specObj instanceof String) {
					JsonParser jp = new JsonParser();
					try {
						Pair p = jp.parse((String) specObj, false, false);
						if (null != p && CollectionUtils.isNotEmpty((Collection) p.getFirst())) {
							spec = (String) specObj;
						}
					} catch (Exception e) {
						// nothing to do, already spec is set with text representation of specObj
					}
				}
				StageOperator operator = StageOperator.fromOperatorName(name);

				Stage stageEntry =
						Stage.create(stageEntries.size() + 1, name, spec, (operator != null) && operator.isTemplateDescription(spec),
								true, false);
				stageEntries.add(stageEntry);
				addStageTab(StageTab.create(tabFolder, this, stageEntry));
			}
		}

		refreshStagesFrom(0);
		applyAllowDiskUse();
		refreshToolbar();
	}

	/**
	 * Applies a parsed draft. Options are handled first, so the stages are built against the
	 * loaded collation and hint. allowDiskUse becomes true only when its converted text parses as
	 * true under Boolean.parseBoolean, which is how buildQueryBundle writes it. When showing is
	 * false the editor switches to the draft's collection; when it is true the current collection
	 * stays.
	 */
	private void loadPipeline(PipelineDraft query, boolean showing) {
		Map<String, Object> optionMap = query.getOptions();

		if (optionMap.containsKey("cursor")) {
			Object obj = optionMap.get("cursor");
			if (obj instanceof Map && ((Map) obj).containsKey("batchSize")) {}
		}

		boolean diskUse = false;
		if (optionMap.containsKey("allowDiskUse")) {
			diskUse = Boolean.parseBoolean(TextUtils2.convert(optionMap.get("allowDiskUse")));
		}

		if (collationOptions != null && optionMap.containsKey("collation")) {
			collationOptions.setCollation(
					Document.parse((new Gson()).toJson(optionMap.get("collation"))));
		}
		if (indexHintOptions != null && optionMap.containsKey("hint")) {
			try {
				indexHintOptions.setHint(JsonUtils.parseHint(optionMap.get("hint")));
			} catch (IllegalArgumentException | EldaNexException dme) {
				logError("Failed to retrieve the index hint", dme);
			}
		}

		// Redraw is off while tabs are torn down and rebuilt, and it is restored in finally even
		// if a stage fails.
		setRedraw(false);
		try {
			clearStages();
			for (Stage stage : query.getStages()) {
				stage.position = stageEntries.size() + 1;
				stageEntries.add(stage);
				addStageTab(StageTab.create(tabFolder, this, stage));
			}

			// A loaded pipeline counts as unsaved; callers that open a view clear the flag
			// afterwards.
			setDirty(true);
			if (tabFolder.getSelection() == explainTab) {
				refreshExplainPlan();
			}
			if (!showing) {
				editor.setCollectionName(query.getCollectionName());
			}
		} finally {
			setRedraw(true);
		}

		refreshStagesFrom(0);
		allowDiskUse = diskUse;
		applyAllowDiskUse();
		refreshToolbar();
	}

	/**
	 * In creation mode this prompts for a name and creates the view. A plain editor asks whether
	 * to update the last view by name, create a new one or cancel. A view editor in update mode
	 * replaces its own view. Nothing runs if the pipeline fails to build.
	 */
	void createView() {
		if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
			return;
		}

		AggregateCommand aggregateCommand =
				buildAggregation(stageEntries.size(), false, false, true);
		if (aggregateCommand == null) {
			return;
		}

		if (creatingView) {
			runCreateView(true, isViewEditor, false, aggregateCommand);
			return;
		}

		if (!isViewEditor) {
			String message = "Update previous view '" + getViewName() + "' ?";
			final int ALLOWED_BUTTONS = 3;
			String[] buttonLabels = {"Update View", "Create New View", "Cancel"};
			int option = MessageDialogs.open(
					getShell(),
					"Create View",
					message,
					ALLOWED_BUTTONS,
					buttonLabels,
					0);
			if (option == 0) {
				runCreateView(false, false, true, aggregateCommand);
			} else if (option == 1) {
				runCreateView(true, false, false, aggregateCommand);
			}
		} else {
			runCreateView(false, true, true, aggregateCommand);
		}
	}

	/**
	 * With isNewView the user is asked for a name (default source + "_view", empty names refused);
	 * otherwise the current view name is reused. With isLoadCollectionListAfterCreateView, the
	 * existing collection of that name is dropped first so that the create command replaces it.
	 * isSwitchToCreatingView is passed to onViewUpdated and suppresses the success dialog.
	 */
	private void runCreateView(
			boolean isNewView,
			boolean isSwitchToCreatingView,
			boolean isLoadCollectionListAfterCreateView,
			AggregateCommand aggregateCommand) {
		String sourceCollectionName = editor.getCollection();
		String newViewName;

		if (!isNewView) {
			newViewName = getViewName();
		} else {
			InputDialog diag =
					new InputDialog(
							appWindow.getShell(),
							"Create View",
							"Enter view name:",
							sourceCollectionName + "_view",
							new IInputValidator() {
								@Override
								public String isValid(String text) {
									if (Strings.isNullOrEmpty(text)) {
										return "View name cannot be empty.";
									}
									return null;
								}
							});
			if (diag.open() != Window.OK) {
				return;
			}
			newViewName = diag.getValue();
		}

		Display fDisplay = getDisplay();
		final Shell parentShell = getShell();

		int queryId = ++executionCounter;
		pendingRuns.put(queryId, true);

		final String fNewViewName = newViewName;

		// The pipeline and the database name are captured before the worker starts.
		List<Document> pipeline = new ArrayList<>(aggregateCommand.getPipeline());
		final String databaseName = getDatabaseName();
		Runnable runnable =
				() -> {
					final ViewDefinition view = new ViewDefinition();
					view.name = fNewViewName;
					view.sourceName = sourceCollectionName;
					view.pipeline = pipeline;
					// The collation is applied both to the ViewDefinition handed to the window and
					// to the create command.
					if (collationOptions != null) {
						collationOptions.getCollationDocument().ifPresent((co) -> view.options.put("collation", co));
					}

					try {
						if (!editor.getConnection().supports(ServerVersion.of(3, 4))) {}
						MongoDatabase db = editor.getConnection().getDatabase(databaseName);
						if (isLoadCollectionListAfterCreateView) {
							try {
								// A failed drop is logged and ignored, so the create still runs.
								db.getCollection(fNewViewName).drop();
							} catch (Exception ignored) {
								Logger.error(ignored);
							}
						}
						// Builds {create: name, viewOn: source, pipeline: [...]}, the MongoDB
						// command that defines a read-only view.
						Document cmd =
							new Document().append("create", fNewViewName).append("viewOn", sourceCollectionName).append("pipeline", pipeline);
						if (collationOptions != null) {
							collationOptions.getCollationDocument().ifPresent((co) -> cmd.put("collation", co));
						}
						Document res = db.runCommand(cmd);

						// A reply that CommandResponse does not count as ok is turned into an
						// exception carrying the reply as JSON, so it reaches the same error
						// dialog.
						if (!CommandResponse.isOk(res)) {
							throw new Exception(JsonUtils.toJsonString(res));
						}
					} catch (Exception ex) {
						// The run id is cleared before the dialog; the error dialog appears only
						// while the editor and its shell exist and the id was valid.
						Boolean stillValid = (Boolean) pendingRuns.remove(queryId);
						if (fDisplay.isDisposed()) {
							return;
						}
						fDisplay.asyncExec(
								() -> {
									if (isDisposed()) {
										return;
									}
									if (parentShell.isDisposed()) {
										return;
									}
									if (stillValid == null || !stillValid) {
										return;
									}
									MessageDialogs.showInfo(
											parentShell,
											isViewEditor ? "Update View" : "Create View",
											"Could not "
													+ (isViewEditor ? "update" : "create")
													+ " view:\n\n"
													+ ex.getMessage());
								});
						return;
					}

					pendingRuns.remove(queryId);
					if (fDisplay.isDisposed()) {
						return;
					}
					fDisplay.asyncExec(
							() -> {
								// On success the window is told about the new or updated view. The
								// editor then takes the new name, switches its label and title to
								// update mode and leaves creation mode, so later saves update the
								// view.
								if (creatingView) {
									appWindow.onViewAdded(
											TabManager.getManagerForShell(parentShell),
											getConnection(),
											getDatabaseName(),
											view,
											true);
								} else {
									appWindow.onViewUpdated(
											TabManager.getManagerForShell(parentShell),
											getConnection(),
											getDatabaseName(),
											view,
											isSwitchToCreatingView);
								}

								if (isDisposed()) {
									return;
								}
								setViewName(fNewViewName);
								if (isViewEditor) {
									setUpdateViewLabel();
									DTabItem ti = WidgetUtils.findTabItem(AggregationComposite.this);
									if (ti != null) {
										setTitle("View: ");
										showDefaultCollectionName();
									}
								}
								creatingView = false;
								if (!isSwitchToCreatingView) {
									MessageDialogs.showInfo(
											getShell(),
											"View Creation",
											"View '"
													+ fNewViewName
													+ "' successfully "
													+ (isLoadCollectionListAfterCreateView
													? "updated"
													: "created"));
								}
							});

					// Runs on the worker thread; setDirty reaches widgets through syncExec.
					setDirty(false);
				};

		NamedThread t = new NamedThread(runnable, "AggregationComposite:executePipelineWorker");
		t.start();
	}

	/**
	 * Appends a stage; runOutputs runs the new stage's output once there is more than one stage.
	 */
	public void addStage(boolean runOutputs) {
		addStageAtEnd(runOutputs, true);
	}

	public void addStageAtEnd(boolean runOutputs, boolean updateDirty) {
		insertStageAt(stageEntries.size() + 1, runOutputs, updateDirty);
	}

	public void insertStage(int index, boolean runOutputs) {
		insertStageInternal(index, null, runOutputs, true);
	}

	public void insertStageAt(int index, boolean runOutputs, boolean updateDirty) {
		insertStageInternal(index, null, runOutputs, updateDirty);
	}

	private void insertStageWith(int index, Stage stage, boolean runOutputs) {
		insertStageInternal(index, stage, runOutputs, true);
	}

	/**
	 * Normalizes the index, then clamps it to 0..size, so a too-large index appends and a negative
	 * one inserts first. A new stage is a $match template for the current server and collection,
	 * flagged as auto-created; a copy keeps the operator, spec, template, enabled and read-only
	 * flags. The entry is added before its tab because addStageTab renumbers from stageEntries.
	 */
	private void insertStageInternal(
			int index, Stage toCopy, boolean runOutputs, boolean updateDirty) {
		if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
			return;
		}

		index = Stage.normalizeIndex(index);
		index = Math.min(Math.max(index, 0), stageEntries.size());

		Stage stage;
		if (toCopy == null) {
			StageOperator operator = StageOperator.MATCH;
			stage =
					Stage.create(index + 1, operator.getOperatorName(), operator.getTemplateDescription(getConnection().getServerVersion(), getDatabaseName(), getDefaultCollectionName()), true, true, false);
			stage.setAutoCreated(true);
		} else {
			stage =
					Stage.create(
							index + 1,
							toCopy.getOperatorName(),
							toCopy.getSpecText(),
							toCopy.isTemplate(),
							toCopy.isEnabled(),
							toCopy.isReadOnly());
		}

		stageEntries.add(index, stage);
		StageTab stageTab = StageTab.create(tabFolder, this, stage);
		addStageTab(stageTab);
		// Commands and views are refreshed from the new stage on, since earlier stages are
		// unaffected.
		refreshStagesFrom(stageTab.stage.getIndex());

		if (updateDirty) {
			setDirty(true);
		}

		selectStage(index);
		// A lone stage gets no automatic run.
		if (runOutputs && stageEntries.size() > 1) {
			stageTab.runOutput();
		}
		refreshToolbar();
	}

	/**
	 * Inserts the stage's tab item and control at the stage's index and shifts later positions by
	 * one; inserting at index 1 into three stages moves positions 2 and 3 to 3 and 4. The stage
	 * must already be in stageEntries with its position set.
	 */
	private void addStageTab(StageTab stageTab) {
		int index = stageTab.stage.getIndex();
		CTabItem tab = createStageTab(index, stageTab.stage);
		stageTabs.add(index, stageTab);
		tab.setControl(stageTab);

		for (int i = index + 1, n = stageEntries.size(); i < n; ++i) {
			((Stage) stageEntries.get(i)).position += 1;
			((StageTab) stageTabs.get(i)).refreshTitle();
			updateStageTabLabel(i);
		}

		updateStageTabLabel(index);
	}

	/**
	 * The tab text is the position, a colon and the operator name, so it must be redone whenever
	 * positions shift.
	 */
	void updateStageTabLabel(int index) {
		Stage stage = (Stage) stageEntries.get(index);
		tabFolder.getItem(index + getStageTabOffset()).setText(
				stage.position + ": " + stage.getOperatorName());
	}

	public void duplicateStage(Stage stage) {
		insertStageWith(stage.getPositionIndex() + 1, stage, false);
	}

	/**
	 * Common refresh after a stage change at index: run kinds and commands, the stage tree, the
	 * toolbar buttons and the query code.
	 */
	public void refreshStagesFrom(int index) {
		updateStageTabs(index, true);
		refreshStageTree();
		updateStageButtons();
		refreshQueryCode();
	}

	/**
	 * Stage buttons work only on the Pipeline tab or a stage tab. Move up is off at position 1 and
	 * move down at the last position; duplicate and remove need a selected stage.
	 */
	public void updateStageButtons() {
		Stage selectedStage = getSelectedStage();
		CTabItem selectedTab = tabFolder.getSelection();
		if (!isPipelineTab(selectedTab) && !isStageTab(selectedTab)) {
			moveUpItem.setEnabled(false);
			moveDownItem.setEnabled(false);
			duplicateItem.setEnabled(false);
			removeItem.setEnabled(false);
		} else {
			moveUpItem.setEnabled(selectedStage != null && selectedStage.position != 1);
			moveDownItem.setEnabled(
					selectedStage != null && selectedStage.position < stageTabs.size());
			duplicateItem.setEnabled(selectedStage != null);
			removeItem.setEnabled(selectedStage != null);
		}
	}

	/**
	 * Creates the tab at index + offset, together with bold and italic variants of its font (SWT
	 * style bits 1 and 2). The tab owns both fonts and disposes them with itself, removing its map
	 * entry at the same time.
	 */
	private CTabItem createStageTab(int index, Stage stage) {
		CTabItem tab = WidgetUtils.createTabItem(this.tabFolder, 0, index + getStageTabOffset());
		tab.setText(stage.position + ": " + stage.getOperatorName());
		tab.setShowClose(false);
		tab.setToolTipText("Edit stage details");

		FontData[] fontData = tab.getFont().getFontData();
		if (fontData.length > 0) {
			Font boldFont =
					new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), 1);
			Font italicFont =
					new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), 2);
			stageFonts.put(tab, new Pair(boldFont, italicFont));
			tab.setFont(stage.isEnabled() ? boldFont : italicFont);

			tab.addDisposeListener(
					(disposeEvent) -> {
						boldFont.dispose();
						italicFont.dispose();
						stageFonts.remove(tab);
					});
		}

		return tab;
	}

	/**
	 * Only a real change marks the editor dirty. The tab switches font, and commands are refreshed
	 * from the next stage on, since a stage's own input does not depend on whether it is enabled.
	 */
	void setStageEnabled(Stage stage, boolean isEnabled) {
		if (stage.isEnabled() != isEnabled) {
			stage.setEnabled(isEnabled);
			setDirty(true);
			CTabItem tab = tabFolder.getItem(stage.getIndex() + getStageTabOffset());
			Pair fonts = (Pair) stageFonts.get(tab);
			if (fonts != null) {
				tab.setFont(
						isEnabled ? (Font) fonts.getFirst() : (Font) fonts.getSecond());
			}
			refreshStagesFrom(stage.getIndex() + 1);
			refreshToolbar();
		}
	}

	/**
	 * Removes by the stage's own index, which still names its old slot because this method never
	 * changes its position. Later stages move up one position, and the selection moves to the
	 * stage now in that slot, or to the new last stage.
	 */
	public void removeStage(Stage stage, boolean updateOutputs) {
		stageEntries.remove(stage.getIndex());
		stageTabs.remove(stage.getIndex());

		CTabItem tab = this.tabFolder.getItem(stage.getIndex() + getStageTabOffset());
		tab.dispose();

		for (int i = stage.getIndex(), n = stageEntries.size(); i < n; ++i) {
			((Stage) stageEntries.get(i)).position -= 1;
			((StageTab) stageTabs.get(i)).refreshTitle();
			updateStageTabLabel(i);
		}

		if (updateOutputs && !stageEntries.isEmpty()) {
			selectStage(
					stage.getIndex() < stageEntries.size()
							? stage.getIndex()
							: stageEntries.size() - 1);
		}

		setDirty(true);
		refreshStagesFrom(stage.getIndex());
		refreshToolbar();
	}

	/**
	 * Disposes the item at offset once per stage tab; each disposal shifts the next stage tab into
	 * that slot, so all stage tabs go while Query Code stays. Both lists are then emptied and
	 * everything is refreshed.
	 */
	private void clearStages() {
		int offset = getStageTabOffset();

		for (int i = 0; i < stageTabs.size(); ++i) {
			tabFolder.getItem(offset).dispose();
		}

		stageEntries.clear();
		stageTabs.clear();
		refreshStagesFrom(0);
		if (tabFolder.getSelection() == explainTab) {
			refreshExplainPlan();
		}
		refreshToolbar();
	}

	public boolean confirmDeleteStage() {
		return MessageDialogs.confirmWithKey(
				this.getShell(),
				"Delete selected stage",
				"This action will permanently delete the selected stage from pipeline.\n\nAre you sure you want to proceed?",
				"aggregation_delete_stage");
	}

	/**
	 * Pushes the field to the check box and resets run kinds, because results made with other
	 * options are stale; the Input of the first stage is kept.
	 */
	public void applyAllowDiskUse() {
		allowDiskUseButton.setSelection(allowDiskUse);
		updateStageTabs(0, false);
	}

	/**
	 * Serialized form of the editor used for files, clipboard, bookmarks and history; loadScript
	 * reads it back.
	 */
	private String getQueryText() {
		return PipelineDraftWriter.toText(buildQueryBundle());
	}

	/**
	 * allowDiskUse is stored as the string "true" only when it is set, while collation and hint
	 * appear only when present.
	 */
	private PipelineDraft buildQueryBundle() {
		Map optionMap = new HashMap();

		if (allowDiskUse) {
			optionMap.put("allowDiskUse", "true");
		}

		if (collationOptions != null && collationOptions.getCollationDocument().isPresent()) {
			optionMap.put("collation", collationOptions.getCollationDocument().get());
		}

		if (indexHintOptions != null && indexHintOptions.getHintValue().isPresent()) {
			optionMap.put("hint", indexHintOptions.getHintValue().get());
		}

		return new PipelineDraft(editor.getCollection(), stageEntries, optionMap);
	}

	/**
	 * For example, the collection orders yields db.getCollection("orders"), with quotes in the
	 * name passed through ScriptStrings.escapeQuotes.
	 */
	private static String getCollectionCall(String collName) {
		return "db.getCollection(\"" + ScriptStrings.escapeQuotes(collName) + "\")";
	}

	private void enableRun() {
		runItem.setEnabled(true);
	}

	private void disableRun() {
		runItem.setEnabled(false);
	}

	/**
	 * Builds a command from the first stageCount stages. It returns null when no collection is
	 * selected, when the hint is invalid or when a counted stage's spec does not parse; unless
	 * silent is set, the first two cases show an error asynchronously. Disabled stages are
	 * skipped, except the last counted one when showWarning is set. includeInvalidJson is passed
	 * to the parser and decides whether invalid JSON stops the build quietly or with a dialog that
	 * offers to jump to the error.
	 */
	private AggregateCommand buildAggregation(
			int stageCount, boolean showWarning, boolean silent, boolean includeInvalidJson) {
		AggregateCommand aggregateCommand =
				AggregateCommand.create(getDatabaseName(), getDefaultCollectionName());
		aggregateCommand.setLabel("Aggregation Pipeline");
		aggregateCommand.setConnection(editor.getConnection());

		if (getDefaultCollectionName().isEmpty()) {
			if (!silent) {
				getDisplay()
						.asyncExec(
								() ->
										MessageDialogs.showError(
												getShell(),
												"Invalid collection",
												"Action failed since no collection is selected."));
			}
			return null;
		}

		if (indexHintOptions != null) {
			if (indexHintOptions.getErrorMessage() != null) {
				if (!silent) {
					getDisplay()
							.asyncExec(
									() ->
											MessageDialogs.showError(
													getShell(),
													"Invalid index hint specification",
													"The option's index hint specification is invalid:\n"
															+ indexHintOptions.getErrorMessage()));
				}
				return null;
			}

			indexHintOptions.getHintValue().ifPresent(aggregateCommand::setHint);
		}

		aggregateCommand.setOptions(buildAggregationOptions());

		JsonParser p = new JsonParser();

		for (int i = 0; i < stageCount; ++i) {
			Stage stage = (Stage) stageEntries.get(i);
			if (stage.isEnabled() || (showWarning && i >= stageCount - 1)) {
				JsonFormatter format = JsonFormatters.getDefault();

				try {
					String stageSpecLabel = "spec";
					Pair fmt = p.parse("{" + stageSpecLabel + ":\n" + stage.getSpecText() + "\n}", false, includeInvalidJson);
					Document fmtDoc = DocumentConverter.convert((DocumentNode) fmt.getValue());
					// When the parse returns names in its first element, each quoted occurrence of
					// those names in the formatted spec loses its quotes, and that text is set on
					// the command instead of the parsed value.
					if (!includeInvalidJson && null != fmtDoc.get(stageSpecLabel) && fmtDoc.get(stageSpecLabel) instanceof Document
							&& !JsonUtils.toJsonString((Document) fmtDoc.get(stageSpecLabel)).isEmpty()
							&& CollectionUtils.isNotEmpty((Collection) fmt.getFirst())) {
						String specText = format.format(fmtDoc.get(stageSpecLabel));
						for (String obj : (Set<String>) fmt.getFirst()) {
							specText = specText.replace("\"" + obj + "\"", obj);
						}
						aggregateCommand.setOption(stage.getOperatorName(), specText);
					} else {
						aggregateCommand.setOption(stage.getOperatorName(), fmtDoc.get(stageSpecLabel));
					}

				} catch (QueryParseException qpe) {
					if (!includeInvalidJson) {
						return null;
					}

					if (!silent) {
						getDisplay()
								.asyncExec(
										() -> {
											String msg = "The specification of Stage " + stage.position + " contains invalid JSON:\n" + qpe.getMessage() + " at line " + (qpe.getLine() - 1) + ", col " + qpe.getColumn();
											String title = "Stage " + stage.position + " specification contains errors";
											String[] buttonLabels = {"Go To &Error", "&Cancel"};
											int selected = MessageDialogs.open(getShell(), title, msg, 1, buttonLabels, 0);
											if (selected == 0) {
												highlightStageError(
														stage.position, qpe.getLine() - 1, qpe.getColumn());
											}
										});
					}
					return null;
				}
			}
		}

		return aggregateCommand;
	}

	/**
	 * Feeds the stage list to the tree, restores each stage's expanded state with redraw off, then
	 * toggles the empty-pipeline hint.
	 */
	private void refreshStageTree() {
		pipelineEditor.stageViewer.getTree().setRedraw(false);
		try {
			pipelineEditor.stageViewer.setInput(stageEntries.toArray());
			stageEntries.forEach((Consumer<Stage>) (o) -> {
				pipelineEditor.stageViewer.setExpandedState(o, o.isExpanded());
			});
		} finally {
			pipelineEditor.stageViewer.getTree().setRedraw(true);
		}
		pipelineEditor.stageViewer.refresh();

		if (stageEntries.isEmpty()) {
			pipelineEditor.showEmptyHint();
		} else {
			pipelineEditor.hideEmptyHint();
		}
	}

	/**
	 * The collation comes from the options tab when one is set; a collation that fails to parse is
	 * logged and left out rather than failing the build.
	 */
	private AggregationOptions buildAggregationOptions() {
		AggregationOptions.Builder builder = AggregationOptions.builder();

		if (collationOptions != null) {
			collationOptions
					.getCollationDocument()
					.ifPresent(
							collDoc -> {
								try {
									builder.collation(JsonUtils.parseCollation(collDoc));
								} catch (CollationParseException e) {
									Logger.error(
											"[Aggregation Editor] Unexpected error when parsing collation options from CollationOptionsComposite.");
								}
							});
		}

		builder.allowDiskUse(allowDiskUse);
		return builder.build();
	}

	/**
	 * Selects the stage and marks the error there; a stage number past the tab list does nothing.
	 */
	public void highlightStageError(int stageNumber, int line, int column) {
		stageNumber = Stage.normalizeIndex(stageNumber);
		if (stageNumber < stageTabs.size()) {
			this.selectStage(stageNumber);
			((StageTab) stageTabs.get(stageNumber)).highlightError(line, column);
		}
	}

	private Composite createQueryCodeTab(CTabFolder parent) {
		queryCodeTab = createQueryCodePane(parent);
		return queryCodeTab;
	}

	/**
	 * The stage list sits on top and the pipeline output below, split 40 to 60; resizing the
	 * output refreshes the toolbar.
	 */
	private Composite createStagePane(CTabFolder parent) {
		pipelineComposite = new Composite(parent, SWT.NONE);
		pipelineComposite.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		pipelineComposite.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).spacing(0, 0).margins(0, 0, 0, 0).build());

		splitter = new SplitPane(pipelineComposite, SWT.VERTICAL);
		splitter.setSashWidth(WidgetUtils.scale(10));
		splitter.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).indent(0, 5).grab(true, true).build());

		pipelineEditor = new StageListPanel(splitter, this);

		pipelineView = new PipelineOutputPanel(splitter, this);
		pipelineView.addListener(SWT.Resize, e -> this.refreshToolbar());

		splitter.setWeights(new int[]{40, 60});
		return pipelineComposite;
	}

	/**
	 * Hides the output by maximizing the stage list and adds a header row with a bold label and a
	 * button that shows the output again. Any older header is disposed first, so only one exists
	 * at a time.
	 */
	public void collapsePipelineOutput() {
		if (!WidgetUtils.isDisposed(outputComposite)) {
			outputComposite.dispose();
		}

		outputComposite = new Composite(pipelineComposite, SWT.NONE);
		outputComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
		outputComposite.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).margins(0, 0, 0, 0).build());

		Composite outputHeader = new Composite(outputComposite, SWT.NONE);
		outputHeader.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		outputHeader.setLayout(LayoutBuilder.fillDefaults().margins(2, 5, 0, 0).spacing(0, 0).columns(2).build());

		Label headerLabel = new Label(outputHeader, SWT.NONE);
		headerLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		headerLabel.setText("Pipeline output");
		FontData[] fontData = headerLabel.getFont().getFontData();
		if (fontData.length > 0) {
			Font boldFont =
					new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), 1);
			headerLabel.setFont(boldFont);

			headerLabel.addDisposeListener((disposeEvent) -> boldFont.dispose());
		}
		headerLabel.addMouseListener(new OutputHeaderMouseListener(this));

		final ToolBar t = (ToolBar) WidgetFactory.TOOLBAR.create(outputHeader);
		ToolItem hidePipelineItem = new ToolItem(t, SWT.PUSH);
		hidePipelineItem.setImage(IconLoader.load(IconName.CollapseUp));
		hidePipelineItem.setToolTipText("Show pipeline output");
		hidePipelineItem.addSelectionListener(new ShowOutputListener(this));

		splitter.setMaximizedControl(this.pipelineEditor);
		pipelineComposite.layout();
	}

	/**
	 * Reverses collapsePipelineOutput; getState records the disposed header as not collapsed.
	 */
	public void restorePipelineOutput() {
		if (!WidgetUtils.isDisposed(outputComposite)) {
			outputComposite.dispose();
		}

		splitter.setMaximizedControl(null);
		pipelineComposite.layout();
	}

	/**
	 * Selects the stage's tab and tells the StageTab that it is showing; index must lie within
	 * stageTabs.
	 */
	void selectStage(int index) {
		this.tabLevel = TabLevel.STAGES;

		tabFolder.setSelection(index + getStageTabOffset());
		((StageTab) stageTabs.get(index)).showTab();
		updateStageButtons();
	}

	private Composite createExplainTab(CTabFolder parent) {
		return createExplainPane(parent);
	}

	/**
	 * The disk-use box is always present. Collation controls need server 3.4 or later and index
	 * hint controls 3.6 or later, which is why later code checks those fields for null. Both
	 * controls report changes by marking the editor dirty and resetting run kinds.
	 */
	private Composite createOptionsTab(CTabFolder parent) {
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());

		Composite tab = new Composite(sc, SWT.NONE);
		tab.setLayout(LayoutBuilder.create().spacing(8, 8).margins(10, 5).build());
		tab.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		FocusOwner fo = new FocusOwner(this);
		FocusOwnerAlt foa = new FocusOwnerAlt(this);
		allowDiskUseButton = WidgetUtils.createCheckBox(tab);
		allowDiskUseButton.setLayoutData(LayoutDataBuilder.create().grab(true, false).indent(0, 7).build());
		allowDiskUseButton.setText("Allow disk use");
		allowDiskUseButton.addSelectionListener(new AllowDiskUseListener(this));
		allowDiskUseButton.addFocusListener(fo);
		allowDiskUseButton.addSelectionListener(foa);

		Label lbl = new Label(tab, SWT.WRAP);
		lbl.setLayoutData(LayoutDataBuilder.create().grab(true, false).indent(20, 5).build());
		lbl.setText(
				"Enables writing to temporary files. When selected, aggregation operations can write data to the _tmp subdirectory in the dbPath directory. ");

		if (checkServerVersion(ServerVersion.of(3, 4))) {
			// An empty label serves as a spacer between option groups.
			new Label(tab, SWT.NONE);

			collationOptions = CollationOptionsComposite.create(tab, SWT.NONE, null);
			collationOptions.addChangeListener((Consumer<Optional>) (collDoc) -> {
				setDirty(true);
				updateStageTabs(0, true);
				refreshToolbar();
			});
		}

		if (checkServerVersion(ServerVersion.of(3, 6))) {
			new Label(tab, SWT.NONE);

			Supplier nameSupplier = null;
			// Without a connection there is no source of index names; restoreConnection supplies
			// one once connected.
			if (getConnection() != null) {
				nameSupplier = this::getIndexNames;
			}

			indexHintOptions =
					IndexHintOptionsComposite.create(tab, SWT.NONE, nameSupplier, this::refreshIndexHints);
			indexHintOptions.addChangeListener(
					() -> {
						setDirty(true);
						updateStageTabs(0, true);
						refreshToolbar();
					});
		}

		// Both groups share column widths, each the larger of the two, for as many columns as both
		// have; for example, [80, 120] and [90, 100, 60] give [90, 120].
		if (collationOptions != null && indexHintOptions != null) {
			int[] collationWidths = collationOptions.getLabelAndComboWidths();
			int[] indexHintWidths = indexHintOptions.computeControlWidths();
			int[] newWidths = new int[Math.min(collationWidths.length, indexHintWidths.length)];

			for (int i = 0; i < newWidths.length; ++i) {
				newWidths[i] = Math.max(collationWidths[i], indexHintWidths[i]);
			}

			collationOptions.setLabelAndComboWidths(newWidths);
			indexHintOptions.alignControls(newWidths);
		}

		sc.setContent(tab);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setMinSize(tab.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return sc;
	}

	/**
	 * Turns a view into script text: the collection call, .aggregate(, the compact pipeline, then
	 * ); or, when the view has options, a second argument holding only its collation. Other option
	 * keys are not written.
	 */
	private String buildScriptText(ViewDefinition view) {
		StringBuilder permDoc = new StringBuilder();
		StringBuilder query = new StringBuilder();
		JsonFormatters.getCompact().write(view.pipeline, query, FormatStyle.FIELD_VALUE_ONLY);
		permDoc.append(getCollectionCall(view.sourceName))
				.append(".aggregate(")
				.append(query.toString());
		if (view.options.isEmpty()) {
			permDoc.append(");");
		} else {
			String endl = System.getProperty("line.separator");
			permDoc.append(",").append(endl).append("{");
			if (view.options.containsKey("collation")) {
				permDoc.append("collation: ").append(((Document) view.options.get("collation")).toJson());
			}
			permDoc.append("});");
		}
		return permDoc.toString();
	}

	@Override
	public boolean confirmClose() {
		if (isViewEditor()) {
			if (!hasUnsavedChanges()) {
				return true;
			} else {
				StringBuilder builder = new StringBuilder();
				String message = "Your view definition contains unsaved changes.\n\n";
				builder.append(message);
				builder.append("Would you like to discard the changes?\n\n");
				builder.append("(Use ");
				if (Platform.isWindows()) {
					builder.append("Control+Shift+F4");
				} else if (Platform.isMac()) {
					builder.append("Cmd+Shift+W");
				} else {
					builder.append("Control+Shift+W");
				}
				builder.append(" to close a tab without being prompted to save.)");
				int option = MessageDialogs.open(
						getShell(),
						creatingView ? "Creating View" : "Editing View",
						builder.toString(),
						3,
						new String[] { "Discard", "Cancel" },
						0);

				return option == 0 ? true : false;
			}
		} else {
			return canCloseWithoutPrompt();
		}
	}

	private boolean canCloseWithoutPrompt() {
		return AppWindow.getInstance().canClose(this);
	}

	@Override
	public HelpKey getHelpKey() {
		return HelpKey.AGGREGATION;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	private void refreshIndexHints() {
		// Index hint changes regenerate the code only while Query Code is showing.
		if (tabFolder.getSelection().getControl() == queryCodeTab) {
			refreshQueryCode();
		}
	}

	@Override
	public void setFilePath(String path) {
		if (isFileBacked() && path == null) {
			return;
		}

		filePath = path;
		if (fileBacked) {
			getDisplay()
					.syncExec(
							() -> {
								aggregationBuilder.clearSelection();
								aggregationBuilder.setBookmarkName(path);
							});
		}

		getDisplay().syncExec(this::refreshToolbar);

		// Save path to file store
		RecentFiles store = createStore();
		store.addRecent(path);
	}

	@Override
	public String getDisplayName() {
		// Once a path is set, the file name is used instead of the default display name.
		if (filePath != null) {
			File f = new File(filePath);
			return f.getName();
		}
		return RecentAction.super.getDisplayName();
	}

	@Override
	public boolean isFileBacked() {
		return fileBacked;
	}

	@Override
	public void setFileBacked(boolean fileBacked) {
		this.fileBacked = fileBacked;
		getDisplay().syncExec(this::refreshToolbar);
	}

	@Override
	public boolean hasUnsavedChanges() {
		// Counts as unsaved when edited, or when file-backed and the file no longer exists on
		// disk.
		return dirty || (fileBacked && !new File(filePath).exists());
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (dirty) {
			getDisplay().syncExec(this.aggregationBuilder::clearPendingState);
			explainOutdated = false;
			resultsOutOfDate = false;
		}
		getDisplay().syncExec(this::refreshToolbar);
	}

	@Override
	public void logError(String message, Exception error) {
		Logger.error(error, message);
		if (isDisposed()) {
			return;
		}

		String script = error instanceof ScriptException ? ((ScriptException) error).getScript() : null;
		getDisplay()
				.asyncExec(
						() ->
								new ErrorDialog(
										getShell(),
										"Aggregation Query Script Error",
										ThrowableMessages.format(message, error),
										script)
										.open());
	}

	@Override
	public boolean canSave() {
		if (isDisposed()) {
			return false;
		}

		if (indexHintOptions != null && indexHintOptions.getErrorMessage() != null) {
			getDisplay()
					.asyncExec(
							() ->
									MessageDialogs.showError(
											getShell(),
											"Invalid index hint specification",
											"The aggregation query cannot be saved since the option's index hint specification is invalid:\n"
													+ indexHintOptions.getErrorMessage()));
			return false;
		}

		JsonParser p = new JsonParser();
		for (Stage stage : (List<Stage>) stageEntries) {
			try {
				p.validate("{spec:\n" + stage.getSpecText() + "\n}", false);
			} catch (QueryParseException qpe) {
				getDisplay()
						.asyncExec(
								() -> {
									if (isDisposed()) {
										return;
									}
									int selected =
											MessageDialogs.open(
													getShell(),
													"Stage "
															+ stage.position
															+ " specification contains errors",
													"The aggregation query cannot be saved as the specification of Stage "
															+ stage.position
															+ " contains invalid JSON:\n\n"
															+ qpe.getMessage()
															+ " at line "
															+ (qpe.getLine() - 1)
															+ ", col "
															+ qpe.getColumn()
															+ "\n\nPlease correct any errors and then try saving again.",
													1,
													new String[] {"Go To &Error", "&Cancel"},
													0);
									if (selected == 0) {
										highlightStageError(
												stage.position, qpe.getLine() - 1, qpe.getColumn());
									}
								});
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean loadScript(String refID, String scriptText) throws Exception {
		if (isDisposed()) {
			return false;
		}

		String script = TextUtils2.unwrapScript(scriptText);
		PipelineDraft draft = new PipelineDraftParser(script).parseDraft();
		boolean collectionChanged = "__default_collection__".equals(draft.getCollectionName());
		if (collectionChanged) {
			draft.setCollectionName(getDefaultCollectionName());
		}
		applyLoadedQuery(refID, draft);
		WidgetUtils.runIfAlive(getDisplay(), () -> {
			refreshQueryCode();
			refreshProposals();
		});

		return true;
	}

	/**
	 * Loads the command on the display thread and updates the tab label from refID.
	 */
	public void applyAggregation(String refID, AggregateCommand cmd) {
		getDisplay()
				.syncExec(
						() -> {
							loadAggregation(cmd);
							updateSourceLabel(refID);
						});
	}

	/**
	 * The source named in prompts is the clipboard for a null refID, the query manager for the
	 * aggregation tab name and a file otherwise. An unknown collection prompts to apply the query
	 * to the current one, and declining stops the load; a different existing collection is
	 * switched to with a notice. The pipeline is then loaded and unsupported stages are reported.
	 */
	private void applyLoadedQuery(String refID, PipelineDraft script) {
		// Read before syncExec, outside the display-thread block.
		List collectionNames = this.editor.getCollectionNames();
		getDisplay()
				.syncExec(
						() -> {
							boolean collectionChanged = false;
							String source = null;
							if (refID == null) {
								source = "clipboard";
							} else if (refID.equals(QueryManagerTab.AGGREGATION_EDITOR.name())) {
								source = QueryManagerTab.AGGREGATION_EDITOR.getManagerTabTitle();
							} else {
								source = "file '" + refID + "'";
							}

							if (!collectionNames.contains(script.getCollectionName())) {
								if (!MessageDialogs.confirm(
										getShell(),
										"Collection does not exist",
										"The aggregation query from "
												+ source
												+ " contains a collection name ("
												+ script.getCollectionName()
												+ ") that does not exist in current database ("
												+ editor.getDatabase()
												+ ")\n\nWould you like to apply the aggregation on current collection ("
												+ editor.getCollection()
												+ ")?")) {
									return;
								}
								collectionChanged = true;
							} else if (!this.getDefaultCollectionName().equals(script.getCollectionName())) {
								MessageDialogs.showInfo(
										getShell(),
										"Collection Change",
										"The aggregation query from "
												+ source
												+ " contains a collection name ("
												+ script.getCollectionName()
												+ ") that exists in current database ("
												+ editor.getDatabase()
												+ ")\n\nCollection is now set to: "
												+ script.getCollectionName());
							}
							loadPipeline(script, collectionChanged);

							updateSourceLabel(refID);
							showUnsupportedStagesWarning();
						});
	}

	private void updateSourceLabel(String refID) {
		// A query manager refID counts as no file. Non-view editors show the file name, or the
		// collection name when there is no file path; view editors keep their label.
		if (QueryManagerTab.AGGREGATION_EDITOR.name().equals(refID)) {
			refID = null;
		}
		if (!isViewEditor) {
			if (refID != null) {
				showFileName(refID);
			} else if (filePath == null) {
				setTabName(Strings.nullToEmpty(getDefaultCollectionName()));
			}
		}
	}

	@Override
	public String getScriptText() throws Exception {
		if (isDisposed()) {
			return null;
		}
		return getQueryText();
	}

	@Override
	public boolean writeFile(String refID, String scriptText) throws Exception {
		if (isDisposed()) {
			return false;
		}

		TextUtils2.writeText(refID, scriptText);
		getDisplay()
				.syncExec(
						() -> {
							if (!isViewEditor) {
								showFileName(refID);
							}
							tabFolder.setFocus();
						});

		return true;
	}

	@Override
	public void logOpenedFile(String fileName) {
		ActivityLogger.INSTANCE.logOpenedFileInAggregationScreen(fileName);
	}

	@Override
	public Feature getAppFeature() {
		return Feature.AGGREGATION_EDITOR;
	}

	/**
	 * Supplies index names for the hint combo. A view resolves to its source collection. No names
	 * yields a single placeholder entry; otherwise _id_ comes first and the rest follow in natural
	 * order, so [b_1, _id_, a_1] becomes [_id_, a_1, b_1]. The callback passed to listIndexes
	 * refreshes the hint names while the editor is alive.
	 */
	private List getIndexNames() {
		String collection = getDefaultCollectionName();
		Connection3 connection = getConnection();
		String database = getDatabaseName();
		ViewDefinition view = connection.findView(database, collection);

		if (view != null) {
			collection = view.sourceName;
		}

		List<String> indexes =
				connection.listIndexes(
						database,
						collection,
						Connection3.keyFor(database, collection),
						(ex) -> {
							WidgetUtils.runIfAlive(this, this::refreshIndexHintsSafe);
						});

		if (indexes == null || indexes.isEmpty()) {
			return Collections.singletonList("<could not retrieve index names>");
		}

		return indexes.stream()
				.sorted(
						(s1, s2) -> {
							if ("_id_".equals(s1)) {
								return -1;
							}
							if ("_id_".equals(s2)) {
								return 1;
							}
							return s1.compareTo(s2);
						})
				.collect(Collectors.toList());
	}

	private void refreshIndexHintsSafe() {
		if (indexHintOptions != null) {
			indexHintOptions.refreshIndexNames();
		}
	}

	@Override
	public CTabFolder getTabFolder() {
		return null;
	}

	@Override
	public void resetFocus() {
		this.tabLevel = TabLevel.TOP_LEVEL_TAB;
	}

	@Override
	public boolean traverseNext() {
		if (isDisposed()) {
			return false;
		}

		if (this.tabLevel == TabLevel.TOP_LEVEL_TAB) {
			return false;
		} else if (this.tabLevel == TabLevel.STAGES) {
			this.tabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
		}

		return true;
	}

	@Override
	public boolean traversePrevious() {
		if (isDisposed()) {
			return false;
		}

		if (this.tabLevel == TabLevel.TOP_LEVEL_TAB) {
			return false;
		} else if (this.tabLevel == TabLevel.STAGES) {
			this.tabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
		}

		return true;
	}

	/**
	 * The keys written here are the ones the restoring constructor reads back; stage and tab lists
	 * are stored in pipeline order, and weights are saved only when the splitter has exactly two.
	 */
	public SavedState getState() {
		SavedState state = new SavedState();
		writeBase(state);
		state.put("allowDiskUse", allowDiskUse);
		if (collationOptions != null) {
			state.store(collationOptions);
		}
		if (indexHintOptions != null) {
			state.store(indexHintOptions);
		}
		state.store(editor);
		state.put("creatingView", creatingView);
		state.put("isViewEditor", isViewEditor);
		state.put("database", getDatabaseName());
		state.put("collectionOrView", getDefaultCollectionName());
		state.put("style", getStyle());
		state.put("selTabIdx", tabFolder.getSelectionIndex());
		state.put("showAutomaticProposals", showAutomaticProposals);
		state.put("isPipelineOutputCollapsed", WidgetUtils.isAlive(outputComposite));
		if (viewName != null) {
			state.put("viewName", viewName);
		}
		int[] weights = splitter.getWeights();
		if (weights != null && weights.length == 2) {
			state.put("pipelineWeight", weights[0]);
			state.put("outputWeight", weights[1]);
		}
		writeStages(state);
		writeStageTabs(state);
		writeSettings(state);
		writeExtras(state);
		writeBase2(state);
		return state;
	}

	/**
	 * Saves each stage's own state plus its text and its index.
	 */
	private void writeStages(SavedState state) {
		List stageDocs = new ArrayList();

		for (Stage stage : (List<Stage>) stageEntries) {
			Map stageDoc = stage.toState(state);
			stageDoc.put("text", stage.toText(true));
			stageDoc.put("index", stage.getPositionIndex());
			stageDocs.add(stageDoc);
		}

		state.put("stages", stageDocs);
	}

	private void writeStageTabs(SavedState state) {
		List tabDocs = new ArrayList();

		for (StageTab tab : (List<StageTab>) stageTabs) {
			Map tabDoc = tab.saveState(state);
			tabDoc.put("index", Integer.valueOf(tab.stage.getIndex()));
			tabDocs.add(tabDoc);
		}
		state.put("stageTabs", tabDocs);
	}

	/**
	 * A stage that fails to restore becomes a disabled, read-only "Error" placeholder, so the list
	 * keeps its length; positions are then reassigned in list order.
	 */
	@SuppressWarnings("unchecked")
	private void readStages(SavedState state) {
		List<Map<String, Object>> stageDocs = (List<Map<String, Object>>) state.get("stages");

		for (Map<String, Object> stageDoc : stageDocs) {
			ParamMap params = new ParamMap();
			Stage stage = StateRestorer.restore(Stage.class, stageDoc, params);
			if (stage == null) {
				stage =
						Stage.create(
								((Integer) stageDoc.get("index")).intValue(),
								"Error",
								"Failed to restore from state", false, false,
								true);
			}

			stage.position = stageEntries.size() + 1;
			stageEntries.add(stage);
		}
	}

	/**
	 * Pairs tab documents with stages by order, stops once tabs outnumber stages, and falls back
	 * to a fresh StageTab when restoring a tab fails.
	 */
	@SuppressWarnings("unchecked")
	private void readStageTabs(SavedState state) {
		List<Map<String, Object>> tabDocs = (List<Map<String, Object>>) state.get("stageTabs");
		int i = 0;

		for (Map<String, Object> tabDoc : tabDocs) {
			if (i >= stageEntries.size()) {
				return;
			}
			ParamMap params = new ParamMap();
			params.put("parent", tabFolder);
			params.put("aggregationBuilder", this);
			params.put("stageEntry", stageEntries.get(i));
			StageTab tab = StateRestorer.restore(StageTab.class, tabDoc, params);
			if (tab == null) {
				tab = StageTab.create(tabFolder, this, (Stage) stageEntries.get(i));
			}

			CTabItem tabItem = createStageTab(i, tab.stage);
			stageTabs.add(i, tab);
			tabItem.setControl(tab);
			++i;
		}

		refreshStagesFrom(0);
	}

	@Override
	public PropertyBag getStateBag() {
		return getState();
	}

	@Override
	public void overwriteHistoryItem(HistoryItem historyItem) {
		overwriteBookmark((AggregationBookmarkType) historyItem);
	}

	/**
	 * Runs the action on the selected stage, and does nothing when the selection is not a stage.
	 */
	private void onSelectedStage(Consumer<Stage> action) {
		Stage stage = getSelectedStage();
		if (stage != null) {
			action.accept(stage);
		}
	}

	void copyQuery() {
		Clipboard.copyText(getQueryText());
	}

	/** Loads an aggregate query script from the clipboard. */
	void pasteQuery() {
		// Non-text content is turned into an exception so that it reaches the same error dialog as
		// a bad script; the null refID marks the clipboard as the source.
		Object contents = Clipboard.getContents();
		try {
			if (!(contents instanceof String)) {
				throw new IllegalArgumentException("The clipboard holds no text.");
			}
			loadScript(null, (String) contents);
		} catch (Exception e) {
			logError("The clipboard holds no aggregate query", e);
		}
	}

	/**
	 * Skipped once disposed, since both steps touch widgets.
	 */
	void refreshToolbar() {
		if (!isDisposed()) {
			updateStageButtons();
			updateActionState();
		}
	}

	/**
	 * The tab text is the title prefix followed by the given name.
	 */
	private void setTabText(String text) {
		DTabItem tab = WidgetUtils.findTabItem(this);
		if (tab != null) {
			tab.setText(getTitle() + text);
		}
	}

	private String getConnectionName() {
		return getConnection() == null ? null : getConnection().getConnectionName();
	}

	/**
	 * Requires a connection, a database and a non-empty collection.
	 */
	private boolean canOpenInTree() {
		return getConnection() != null && getDatabaseName() != null && !Strings.isNullOrEmpty(getDefaultCollectionName());
	}

	private void refreshProposals() {
		stageTabs.forEach(tab -> ((StageTab) tab).refreshProposals());
	}

	/**
	 * Reads the check box into the field, then resets run kinds as applyAllowDiskUse does.
	 */
	private void resetAllowDiskUse() {
		allowDiskUse = allowDiskUseButton.getSelection();
		updateStageTabs(0, false);
	}

	/** Selects the check box as the state being restored says under the key. */
	private void restoreSelection(Button button, String key) {
		// Reads the bag of the copy operation in progress; a missing bag or a non-Boolean value
		// leaves the box unchanged.
		PropertyBag state = CopyOperation.getCurrent();
		if (state != null && state.get(key) instanceof Boolean) {
			button.setSelection((Boolean) state.get(key));
		}
	}

	private void restoreConnection(SavedState state, Consumer<Connection3> onConnected) {
		// Only states that recorded a connection id reconnect; the others stay unconnected.
		if (state.get("connectionId") != null) {
			runWithConnection(state, onConnected);
		}
	}

	private void writeBase(SavedState state) {
		if (getConnection() != null) {
			writeConnectionInfo(state);
		}
	}

	private void writeBase2(SavedState state) {
		// Saves the selected bookmark's id so that readExtras can select it again.
		HistoryItem bookmark = aggregationBuilder.getCurrentBookmark();
		if (bookmark != null) {
			state.put("bookmarkId", bookmark.getId().toString());
		}
	}

	private void writeSettings(SavedState state) {
		state.put("filePath", filePath);
		state.put("fileBacked", fileBacked);
	}

	private void writeExtras(SavedState state) {
		state.put("dirty", dirty);
	}

	private void readSettings(SavedState state) {
		filePath = (String) state.get("filePath");
		fileBacked = Boolean.TRUE.equals(state.get("fileBacked"));
	}

	private void readExtras(SavedState state) {
		// The saved dirty flag is restored as it was; a bookmark id that no longer matches an
		// aggregation bookmark is ignored.
		dirty = Boolean.TRUE.equals(state.get("dirty"));
		Object id = state.get("bookmarkId");
		HistoryItem bookmark = id == null ? null : bookmarkManager.findById(UUID.fromString((String) id));
		if (bookmark instanceof AggregationBookmarkType) {
			selectBookmark(bookmark, false);
		}
	}

	/** The results the main menus act on: those of the selected tab. */
	public DocsProvider getResultsPanel() {
		// The documents view falls back to the pipeline output when the selected tab has none; the
		// menu receives the file menus, and the results are never editable.
		return new DocsProvider() {
			@Override
			public DocumentsView getDocumentsView() {
				DocsView view = getActiveDocsView();
				return view instanceof DocumentsView ? (DocumentsView) view : pipelineView.getDocsView();
			}

			@Override
			public void fillMenu(Menu menu) {
				addFileMenus(menu);
			}

			@Override
			public boolean isEditable() {
				return false;
			}
		};
	}
}
