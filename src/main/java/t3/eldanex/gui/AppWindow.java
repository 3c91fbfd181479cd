package t3.eldanex.gui;

import com.google.common.primitives.Ints;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionSource;
import app.utils.connman.DefaultStatusLogger;
import app.utils.connman.ServerVersion;
import app.utils.connman.StatusLogger;
import t3.solrinia.analysis.AnalysisService;
import t3.common.license.License;
import t3.common.license.dialog.LicenseChoiceDialog;
import t3.common.license.dialog.LicenseDialog;
import t3.common.license.account.AccountLicense;
import t3.common.diagnostics.crash.CrashFileStore;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.output.OutputPanel;
import t3.eldanex.gui.output.DefaultOutputPanel;
import t3.eldanex.gui.results.ResultPanel;
import t3.eldanex.gui.news.WhatsNewComposite;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.shortcuts.ShortcutManager;
import t3.utils.shortcuts.Action2;
import t3.utils.state.PropertyBag;
import t3.utils.state.ParamMap;
import t3.utils.state.JsonReader;
import t3.utils.state.CopyOperation;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.UndockedTabFolderShell;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.PropertyMap;
import t3.utils.settings.AppSettings;
import t3.utils.AppInfo;
import t3.utils.Platform;
import t3.utils.RecentAction;
import t3.utils.tasks.TaskState;
import t3.utils.document.MatchMode;
import t3.utils.gates.ToggleGate;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.CrashReportDialog;
import t3.utils.gui.dialogs.StartupDialog;
import t3.utils.gui.dialogs.WindowPlacer;
import t3.utils.gui.theming.Theme2;
import t3.utils.gui.styling.ThemeStyler;
import t3.utils.gui.styling.StandardThemeStyler;
import t3.utils.gui.styling.DarkThemeStyler;
import t3.utils.gui.icons.IconLoader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.tika.Tika;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

public final class AppWindow implements CopyOperation {

    private static final String TYPE_NAME = "AppWindow";

    private static AppWindow instance;

    /**
     * Restores the window from the state saved under TYPE_NAME. Only a freshly built window
     * registers its state. Every call replaces the shared instance.
     */
    public static AppWindow getOrCreate(Shell parentShell) {
        PropertyBag rules = JsonReader.getInstance().load(TYPE_NAME);
        ParamMap params = new ParamMap("shell", parentShell);
        AppWindow window = (AppWindow) CopyOperation.restore(AppWindow.class, rules,
                params);
        if (window == null) {
            window = new AppWindow(parentShell);
            window.register();
        }

        instance = window;
        return instance;
    }

    public static AppWindow getInstance() {
        return instance;
    }

    private MainMenuBuilder mainMenu;

    private AppController actionHandler;

    private AnalysisService analysisService;

    final List<Image> icons = new ArrayList<>();

    /**
     * Maps each shell to its menu builder: the main shell plus the shell of every tab folder
     * created later. Key handling looks up the active shell here.
     */
    protected HashMap<Shell, MainMenuBuilder> shellHandlers = new HashMap<>();

    private GlobalToolbarManager toolbarManager;

    private PrimaryTabComposite tabHost;

    private Timer licenseTimer;

    private Label statusLabel = null;

    private OutputPanel notificationArea;

    private SplitPane connectionsSash;
    Sidebar navigator;

    private boolean layoutPending;
    private int[] expandedWeights;
    private Listener resizeListener;
    private Sash sash;
    private Listener sashListener;

    /**
     * Unscaled pixel width of the collapsed tree. computeTreeWeights scales it, and the collapsed
     * drag uses five times this as each pane's minimum.
     */
    private static final int minPaneWidth = Platform.isLinux()
            ? 50
            : 42;

    private static final int PLATFORM_MARGIN = Platform.isWindows() ? 0 : 4;

    private final Set trackedItems = new LinkedHashSet<>();

    // Tracks if this window has been suspended, eg: because a model dialog is opened.
    private boolean suspended = false;
    // True if this window is being shutdown.
    private boolean shuttingDown;

    public static final String SETTINGS_PREFIX = "AppWindow.shell.";

    public Shell getShell() {
        return parentShell;
    }

    public Label getStatusLabel() {
        return statusLabel;
    }

    public StatusLogger createConnectionProvider() {
        return new DefaultStatusLogger(getShell());
    }

    public PrimaryTabComposite getTabs() {
        return tabHost;
    }
    
    public AppController getController() {
        return actionHandler;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isAvailable() {
        return !isShuttingDown() && !isSuspended();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    final Shell parentShell;

    private AppWindow(Shell parentShell) {
        this.parentShell = parentShell;

        // Load the application icons
        AppInfo.loadIcons(icons);
        Window.setDefaultImages(icons.toArray(new Image[0]));
        final Rectangle clientArea = WidgetUtils.getMonitor(parentShell).getBounds();
        // The minimum size is a third of the monitor, but never below 400 pixels. For example, a
        // 1920x1080 monitor gives 640x400, because 1080/3 = 360 is raised to 400.
        parentShell.setMinimumSize(Math.max(clientArea.width / 3, 400), Math.max(clientArea.height / 3, 400));

        parentShell.setImages(Window.getDefaultImages());
        parentShell.addShellListener(new MainShellCloseAdapter(this));

        ThemeStyler themeStyler = Theme2.INSTANCE.isDark() ? new DarkThemeStyler() : new StandardThemeStyler();

        // Style the icons to match the current theme
        IconLoader.INSTANCE.applyStyler(themeStyler);

        if (AppInfo.isDevelopment()) {
            themeStyler.enableDevelopmentMode();
        }

        // Builds the menus, sash and tabs before the shell bounds are restored and before the
        // title and license notices touch the shell.
        initLayout();

        WidgetUtils.restoreShellBounds(parentShell, SETTINGS_PREFIX);
        MatchMode.initColours();
        scheduleLicenseNotifications();
        showLicenseBanner();
        doNothing();
        checkOracleChange();

        // A change to the date display time zone or format closes the session.
        AppSettings.getInstance().addChangeListener(keys -> {
            if (keys.contains("dateDisplayTimeZone") || keys.contains("dateDisplayFormat")) {
                closeSession();
            }
        });
    }

    // Restores the layout of the connection tree and the task bar from a saved state.
    AppWindow(StateSnapshot snapshot, ParamMap params) {
        // Delegates to the private constructor first, so connectionsSash and navigator exist
        // before the saved weights are applied. With empty properties the default layout stays.
        this((Shell) params.get("shell"));
        PropertyMap properties = snapshot.getProperties();
        if (properties.isEmpty()) {
            return;
        }
        // Whenever properties is non-empty, the weights key is expected to be present.
        List<Integer> weights = (List<Integer>) properties.get("window.openConnectionsTree.weights");
        connectionsSash.setWeights(Ints.toArray(weights));
        runAfterRestore(() -> {
            // The collapsed flag must be present, because unboxing a null Boolean throws.
            if ((Boolean) properties.get("window.openConnectionsTree.collapsed")) {
                navigator.collapse();
            }
            expandedWeights = Ints.toArray((List<Integer>) properties.get("window.openConnectionsTree.expandedWeights"));
            List<Integer> treeViewWeights = (List<Integer>) properties.get("window.openConnectionsTree.treeViewWeights");
            SplitPane treeSplitPane = navigator.getTreeSplitPane();
            // Saved tree weights are applied only if their count matches the current number of
            // panes; otherwise the defaults stay.
            if (treeViewWeights.size() == treeSplitPane.getChildren().length) {
                navigator.getTreeArea().setChildWeights(Ints.toArray(treeViewWeights));
            }
            Boolean minimized = (Boolean) properties.get("window.taskBar.minimized");
            Boolean poppedOut = (Boolean) properties.get("window.taskBar.poppedOut");
            // A missing minimized flag counts as minimized and a missing poppedOut flag as not
            // popped out. So the task bar is shown only when minimized was saved as false and it
            // was not popped out.
            boolean taskBarMinimized = minimized == null ? true : minimized.booleanValue();
            if (!(poppedOut == null ? false : poppedOut.booleanValue()) && !taskBarMinimized) {
                navigator.showTaskBar();
            }
        });
    }

    public void showWindow() {
        parentShell.open();
        parentShell.setActive();
        parentShell.forceActive();
    }

    /**
     * Does nothing more if enforceLicense closed the window. The crash report opens through
     * syncExec, so the caller waits for it to run. The connection manager and startup dialog are
     * queued with asyncExec to run later.
     */
    public void runStartupChecks() {
        if (!enforceLicense()) {
            WindowPlacer.placeOnScreen(parentShell);
            if (CrashFileStore.getInstance().removeCrashFile()) {
                parentShell.getDisplay().syncExec(() -> new CrashReportDialog(parentShell).open());
            }
            if (AppSettings.getInstance().isShowConnectionManager()) {
                parentShell.getDisplay().asyncExec(() -> actionHandler.showConnectionManager(true));
            }
            if (AppSettings.getInstance().isShowStartupDialog()) {
                // The flag is cleared and saved before the dialog is queued, so the startup dialog
                // appears only once.
                AppSettings.getInstance().setShowStartupDialog(false);
                AppSettings.getInstance().save();
                parentShell.getDisplay().asyncExec(() -> new StartupDialog(parentShell).open());
            }
        }
    }

    // Keeps asking for a license until a valid one is present; returns true if the window was closed.
    private boolean enforceLicense() {
        if (AppInfo.getBuild().requiresLicense()) {
            // Choice 0 opens the license dialog, reloads and checks again. Choice 1 closes the
            // shell. Any other choice shows the choice dialog again. The loop also ends if the
            // shell gets disposed.
            while (!currentLicense().isActive()) {
                if (parentShell.isDisposed()) {
                    return true;
                }
                int choice = new LicenseChoiceDialog(parentShell, AppInfo.getRemoteLicense() instanceof AccountLicense).open();
                if (choice == 0) {
                    LicenseDialog.show(parentShell, true);
                    AppInfo.refreshLicense();
                    continue;
                }
                if (choice == 1) {
                    parentShell.close();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local-license builds check AppInfo.getLicense; all others check the remote license.
     */
    private License currentLicense() {
        if (AppInfo.getBuild().usesLocalLicense()) {
            return AppInfo.getLicense();
        }
        return AppInfo.getRemoteLicense();
    }

    public void resetTabs() {
        TabManager.resetAll();
    }

    private boolean shouldOpenNews() {
        ServerVersion.Release currentAppRelease = AppInfo.getBuild().getRelease();

        // A release dismissed at or above the current one suppresses the news even if news is
        // enabled.
        if (AppSettings.getInstance().getNewsDismissedRelease().isAtLeast(currentAppRelease)) {
            return false;
        }

        ServerVersion.Release lastSeenRelease = AppSettings.getInstance().getLastNewsRelease();
        // A null last-seen release means the news was never seen for any release.
        boolean alreadySeen = lastSeenRelease != null && lastSeenRelease.isAtLeast(currentAppRelease);
        boolean userWantsNews = AppSettings.getInstance().isShowWhatsNew();

        return !alreadySeen && userWantsNews;
    }

    private void openNewsIfNeeded() {
        if (shouldOpenNews()) {
            AppWindow.getInstance().openWhatsNew();
        }
    }

    private void openWhatsNew() {
        openWhatsNewTab(instance.getTabs().getFocusedFolder());
    }

    /**
     * Reuses an open What's New tab instead of creating a second one. If creating the pane fails
     * with SWTError, it logs the error and shows no tab.
     */
    void openWhatsNewTab(DockTabFolder tabFolder) {
        DTabItem tabItem = WhatsNewComposite.findTab();
        WhatsNewComposite newsPane;
        if (tabItem == null) {
            try {
                newsPane = WhatsNewComposite.create(tabFolder);

                // now create the tab item to show the news
                tabItem = tabFolder.getOwner().addTab(tabFolder, false);
                tabItem.setShowClose(true);
                tabItem.setText("What's New");
            } catch (SWTError e) {
                Logger.error(e, "What's New Tab cannot be created");
                return;
            }
        } else {
            newsPane = (WhatsNewComposite) tabItem.getTabControl();
        }
        tabItem.setControl(newsPane);
        tabFolder.setSelection(tabItem);
        newsPane.setFocus();
    }

    protected void createInitialTabs(boolean addNewQueryTab) {
        tabHost.refreshWindow(addNewQueryTab, false);
    }

    protected void initLayout() {
        parentShell.setLayout(LayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).margins(0, 0, 0, 0).build());

        mainMenu = new MainMenuBuilder(this, null, true);
        mainMenu.install(parentShell);
        shellHandlers.put(parentShell, mainMenu);

        // Remembers which of the application's shells is active
        final ActiveShellTracker shellTracker = new ActiveShellTracker();
        parentShell.addShellListener(shellTracker);

        // Key events are offered to the active shell's shortcuts first, then to the global ones;
        // a handled event is consumed.
        final Supplier<MainMenuBuilder> resolveHandler = () -> {
            Shell active = shellTracker.getActiveShell();
            MainMenuBuilder handler = getHandler(active);
            if (handler == null) {
                Logger.debug("no shell menu found for shell: " + active);
            }
            return handler;
        };
        final Listener keyDown = event -> {
            // Skips events that an earlier filter has already consumed.
            if (!event.doit) return;
            MainMenuBuilder handler = resolveHandler.get();
            if (handler != null && handler.getShortcutTable().processKeyDown(event.keyCode, event.stateMask)) {
                event.doit = false;
                return;
            }
            if (ShortcutManager.INSTANCE.getShortcutTable().processKeyDown(event.keyCode, event.stateMask)) {
                event.doit = false;
            }
        };
        final Listener traverse = event -> {
            if (!event.doit) return;
            MainMenuBuilder handler = resolveHandler.get();
            if (handler != null && handler.getShortcutTable().processTraverse(event.keyCode, event.stateMask)) {
                event.doit = false;
                return;
            }
            if (ShortcutManager.INSTANCE.getShortcutTable().processTraverse(event.keyCode, event.stateMask)) {
                event.doit = false;
            }
        };
        // SWT.KeyDown = 1, SWT.Traverse = 31
        parentShell.getDisplay().addFilter(1, keyDown);
        parentShell.getDisplay().addFilter(31, traverse);

        GlobalToolbarManager.install(this);

        // Quick-connect shortcuts
        for (Action2 action : ConnectionManager.QUICK_CONNECT_ACTIONS) {
            // Each quick-connect action is enabled only when the controller can quick-connect it.
            // Triggering it connects every one of its targets.
            ShortcutManager.INSTANCE.getShortcutTable()
                    .bind(action)
                    .when(v -> actionHandler.canQuickConnect(action))
                    .then(() -> actionHandler.getQuickConnectTargets(action)
                            .forEach(p -> actionHandler.connect(p, true,
                                                           ConnectionSource.QUICK_CONNECT)));
        }

        notificationArea = new DefaultOutputPanel(parentShell, SWT.NONE);

        connectionsSash = new SplitPane(parentShell, SWT.NONE);
        navigator = new Sidebar(connectionsSash, this);
        // Any resize of the navigator saves the window state.
        navigator.addListener(SWT.Resize, e -> {
            saveState();
        });
        expandedWeights = new int[]{2, 5};

        Consumer<DockTabFolder> onNewTabFolder = locationFolder -> {
            MainMenuBuilder menuBuilder = new MainMenuBuilder(this, locationFolder.getOwner());
            menuBuilder.create();
            shellHandlers.put(locationFolder.getShell(), menuBuilder);
            locationFolder.getShell().addShellListener(shellTracker);
        };

        tabHost = PrimaryTabComposite.create(connectionsSash, onNewTabFolder);
        mainMenu.setDocumentHost(tabHost);

        connectionsSash.setLayoutData(LayoutDataBuilder.create().align(4, 4).indent(0, 0).span(1, 1).grab(true, true).build());
        connectionsSash.setWeights(new int[]{25, 75}); // 25% for explorer, 75% for workspace

        // Attached only while the tree is collapsed (see collapseTree). It recomputes the weights
        // on every shell resize so the tree keeps its fixed pixel width.
        resizeListener = (e) -> {
            connectionsSash.setWeights(computeTreeWeights());
        };

        final String sashKey = "AppWindow.lhs_rhs_sash.";
        WidgetUtils.trackSashWeights(parentShell, sashKey, connectionsSash, e -> {
            if (connectionsSash.isDisposed()) {
                return;
            }

            // While collapsed, the expanded weights are stored instead of the narrow collapsed
            // ones, so a restored layout comes back expanded. The key is per monitor.
            if (navigator.isCollapsed()) {
                AppSettings.getInstance().getLayoutStore().putWeights(sashKey + WidgetUtils.getMonitorKey(parentShell), expandedWeights);
            } else {
                AppSettings.getInstance().getLayoutStore().putWeights(sashKey + WidgetUtils.getMonitorKey(parentShell), connectionsSash.getWeights());
            }
        });

        // Whatever weights the sash holds after tracking is set up become the weights to restore
        // on expand.
        expandedWeights = connectionsSash.getWeights();

        connectionsSash.setWeights(expandedWeights);

        navigator.layout(true, true);

        // Once the split pane has created its sash, keep the collapsed tree at a minimum width while dragging
        parentShell.getDisplay().asyncExec(() -> {
            if (parentShell.isDisposed()) {
                return;
            }

            final int TEN_MILISECONDS = 10;
            // Both deferred runs check for disposal, since the shell may close before either of
            // them runs.
            parentShell.getDisplay().timerExec(TEN_MILISECONDS, () -> {
                if (parentShell.isDisposed()) {
                    return;
                }

                Control[] controls;
                try {
                    controls = connectionsSash.getChildren();
                } catch (SWTException ex) {
                    if (ex.code == 24) { // widget disposed
                        return;
                    }

                    throw ex;
                }

                for (Control control : controls) {
                    if (control instanceof Sash) {
                        sash = (Sash) control;
                        // Keeps the sash's first Selection listener so collapseTree can detach it
                        // and expandTree can reattach it. While it is detached, dragging the sash
                        // does not move the panes of a collapsed tree.
                        sashListener = control.getListeners(SWT.Selection)[0];
                        control.addListener(SWT.MouseUp, mouseEvent -> {
                            // Releasing the sash while the tree is collapsed turns the drag into
                            // an expand. The cursor's x offset widens the left pane and narrows
                            // the right one, and each pane is clamped to at least minTreeWidth
                            // (250 pixels on Linux, 210 elsewhere).
                            if (navigator.isCollapsed()) {
                                Control controlContainer = connectionsSash.getChildren()[0];
                                Control treeContainer = connectionsSash.getChildren()[1];
                                Rectangle controlBounds = controlContainer.getBounds();
                                Rectangle treeBounds = treeContainer.getBounds();
                                Rectangle sashBounds = control.getBounds();
                                int minTreeWidth = minPaneWidth * 5;
                                Point currentCursorPosition = Display.getCurrent().getCursorLocation();
                                Point cursorLocationInSashParent = Display.getCurrent().getFocusControl().toControl(currentCursorPosition);
                                // Total span from the left pane's start to the right pane's end.
                                // Both clamps share this span out so the two widths plus the sash
                                // fill it.
                                int previousTreeWidth = treeBounds.x + treeBounds.width - controlBounds.x;
                                controlBounds.width += cursorLocationInSashParent.x;
                                treeBounds.x += cursorLocationInSashParent.x;
                                treeBounds.width -= cursorLocationInSashParent.x;

                                if (controlBounds.width < minTreeWidth) {
                                    controlBounds.width = minTreeWidth;
                                    treeBounds.x = controlBounds.x + controlBounds.width + sashBounds.width;
                                    treeBounds.width = previousTreeWidth - treeBounds.x;
                                }

                                if (treeBounds.width < minTreeWidth) {
                                    controlBounds.width = previousTreeWidth - minTreeWidth - sashBounds.width;
                                    treeBounds.x = controlBounds.x + controlBounds.width + sashBounds.width;
                                    treeBounds.width = minTreeWidth;
                                }

                                // The pixel widths are stored directly as weights; only their
                                // ratio matters to the split pane.
                                expandedWeights = new int[]{controlBounds.width, treeBounds.width};
                                navigator.expand();
                            }
                        });
                    }
                }
            });
        });
        updateTitle();

        AppInfo.getLicenseWatcher().onChange(this::updateTitle);

        // The icons were loaded by this window, so they are disposed with its shell. Null entries
        // are skipped.
        parentShell.addDisposeListener(e -> {
            for (Image image : icons) {
                if (image != null) {
                    image.dispose();
                }
            }
        });

        // The nested call opens the news only after the undocked tab shells have been reopened.
        runAfterRestore(() -> {
            UndockedTabFolderShell.openUndockedShells(tabHost, onNewTabFolder);
            runAfterRestore(this::openNewsIfNeeded);
        });
    }

    private void updateTitle() {
        if (WidgetUtils.isDisposed(parentShell)) {
            return;
        }
        parentShell.setText(buildTitle());
    }

    private String buildTitle() {
        License lic = AppInfo.getLicense();

        // Trial licenses omit the edition name and get " - Full product trial" appended.
        String title = AppInfo.getName() + (lic.isTrial() ? "" : " " + lic.getEdition().displayString()) + " for ";
        if (ToggleGate.getTargetName() != null) {
            title += ToggleGate.getTargetName();
        } else {
            title += "MongoDB";
        }
        if (lic.isTrial()) {
            title += " - Full product trial";
        }
        // Development runs append the contents of ../.git/HEAD, or "<unknown>" if reading it
        // fails. The file part is left out when it cannot be read.
        if (AppInfo.isDevelopment()) {
            title += " [development";
            File headFile = new File("../.git/HEAD");
            if (headFile.canRead()) {
                String gitInfo = "<unknown>";
                try {
                    gitInfo = FileUtils.readFileToString(headFile, "UTF-8")
                            .trim();
                } catch (IOException e) {
                    // Ignore
                }
                title += ", " + gitInfo;
            }
            title += "]";
        }
        return title;
    }

    /**
     * The sash is null until the deferred timer in initLayout has found it. Before that, only the
     * weights and the resize listener change.
     */
    public void expandTree() {
        connectionsSash.setWeights(expandedWeights);
        parentShell.removeListener(SWT.Resize, resizeListener);

        if (null != sash) {
            sash.addListener(SWT.Selection, sashListener);
        }

        saveState();
    }

    public void collapseTree() {
        // this will save the expanded weights used internally
        expandedWeights = connectionsSash.getWeights();
        connectionsSash.setWeights(computeTreeWeights());
        parentShell.addListener(SWT.Resize, resizeListener);

        if (null != sash) {
            sash.removeListener(SWT.Selection, sashListener);
        }

        saveState();
    }

    /**
     * Weights are parts per million of the client area, so the collapsed tree keeps a fixed pixel
     * width. For example, a scaled width of 42 in a 1400-pixel client area gives 30000 and 970000,
     * about 3% and 97%. The client area width must not be zero, since the integer division would
     * throw.
     */
    private int[] computeTreeWeights() {
        int clientAreaWidth = parentShell.getClientArea().width;
        // current weights, untouched
        int[] weights = connectionsSash.getWeights();
        // first child gets just the minimum pane width
        weights[0] = (1000000 * WidgetUtils.scale(minPaneWidth)) / clientAreaWidth;
        // second children gets all that's left
        weights[1] = 1000000 - weights[0];

        return weights;
    }

    // Updates the menu and toolbar state of the container's shell for the kind of tab it shows.
    public void dispatchSelection(TabManager container) {
        if (container == null || container.isDisposed()) {
            return;
        }

        Shell shell = container.getShell();
        if (WidgetUtils.isDisposed(shell)) {
            return;
        }

        // The checks run in priority order and the first match wins, so a container holding
        // several kinds of content gets the earliest kind's menu.
        AggregationComposite pipeline = findAggregationComposite(container);
        ResultPanel resultPanel = findResultPanel(container);
        QueryBuilderPanel queryBuilder = findQueryBuilderPanel(container);
        IntelliShellScriptTab scriptTab;

        if (findCollectionView(container) != null) {
            applyCollectionViewMenu(shell);
        } else if (findTreeView(container) != null) {
            applyTreeViewMenu(shell);
        } else if (findSqlQueryEditor(container) != null) {
            applySqlQueryMenu(shell);
        } else if (findMapReduceEditor(container) != null) {
            applyMapReduceMenu(shell);
        } else if (findSchemaView(container) != null) {
            applySchemaMenu(shell);
        } else if (pipeline != null) {
            pipeline.updateMenuState();
        } else if (findCompareView(container) != null) {
            applyCompareMenu(shell);
        } else if (findImportWizard(container) != null ||
                findExportWizard(container) != null ||
                findImportPreview(container) != null ||
                findExportPreview(container) != null ||
                findImportUnitView(container) != null ||
                findExportUnitView(container) != null) {
            applyImportExportMenu(shell);
        } else if (findExportTask(container) != null) {
            applyExportTaskMenu(shell);
        } else if (findQueryBuilderPanel(container) != null) {
            queryBuilder.updateMenuState();
        } else if (findTaskView(container) != null) {
            applyTaskMenu(shell);
        } else if (findUserManager(container) != null) {
            applyUserManagerMenu(shell);
        } else if (findRoleManager(container) != null) {
            // The role manager and the role editor share one menu.
            applyRoleMenu(shell);
        } else if (findRoleEditor(container) != null) {
            applyRoleMenu(shell);
        } else if (findServerStatus(container) != null) {
            applyServerStatusMenu(shell);
        } else if (findProfiler(container) != null) {
            applyProfilerMenu(shell);
        } else if (findLogView(container) != null) {
            applyLogMenu(shell);
        } else if (resultPanel != null) {
            resultPanel.updateMenuState();
        } else if (findExplainView(container) != null) {
            applyExplainMenu(shell);
        } else if (findMigrationView(container) != null) {
            applyMigrationMenu(shell);
        } else if (findMaskingView(container) != null) {
            applyMaskingMenu(shell);
        } else if ((scriptTab = findIntelliShellScriptTab(container)) != null) {
            applyIntelliShellMenu(shell, scriptTab);
        } else if (findChartView(container) != null) {
            applyChartMenu(shell);
        } else if (findSessionView(container) != null) {
            applySessionMenu(shell);
        } else if (findCodeGenerator(container) != null) {
            applyCodeGeneratorMenu(shell);
        } else if (findDataCompare(container) != null || findDataCompareResult(container) != null) {
            applyDataCompareMenu(shell);
        } else if (findReschemaView(container) != null) {
            applyReschemaMenu(shell);
        } else if (findDocumentationView(container) != null) {
            applyDocumentationMenu(shell);
        } else if (findWelcomeView(container) != null) {
            applyWelcomeMenu(shell);
        } else if (container.getContentOfType(CollectionHistoryTab.class) != null) {
            applyDefaultMenu(shell, true);
            mainMenu.setEditActionsEnabled(false);
            mainMenu.setRunActionsEnabled(false);
        } else {
            // In the fallback case defaults are enabled for every shell, but the toolbar items
            // only for the main shell.
            getHandler(shell).applyPermissions(new ComponentOptions()
                    .enableDefaults());

            if (isMainShell(shell)) {
                enableToolbarItems();
            }

            applyDefaultMenu(shell, false);
        }
    }

    public boolean confirmExit() {
        boolean exit = true;

        // Only running tasks that are both user-visible and abortable ask for confirmation; other
        // tasks never block exit.
        int count = (int) navigator.getTaskBar().getTasks().stream()
                .filter(op -> op.getState() == TaskState.RUNNING)
                .filter(op -> op.isUserVisible() && op.isAbortable())
                .count();

        if (count > 0) {
            // The task bar is shown before asking, so the running operations are visible behind
            // the dialog.
            navigator.showTaskBar();
            exit = confirmAbortOperations(count);
        }
        return exit;
    }

    private boolean confirmAbortOperations(int intCount) {
        String prefix;
        if (intCount == 1) {
            prefix = "There is still 1 operation running in the background.";
        } else {
            prefix = String.format("There are still %d operations running in the background.", intCount);
        }
        String message = prefix + "\n\n" + "Closing " + AppInfo.getName() + " will abort the operations. Do you want to exit anyway?";

        return MessageDialogs.confirm(parentShell, "Running operations", message, "Exit");
    }

    public void beginShutdown()
    {
        // Set before the controller shuts down, so isAvailable already returns false during
        // shutdown.
        shuttingDown = true;
        actionHandler.shutdown();
    }

    public void closeThen(Runnable decideOperation) {
        // The listener is added before close so that it receives this very close.
        parentShell.addShellListener(new ShellCloseRunner(this, decideOperation));
        parentShell.close();
    }

    // Opens the document shown by the selected tab of the folder's owner, if it holds one.
    public void onTabSelected(DockTabFolder selected) {
        TabManager owner = selected.getOwner();
        if (owner == null) return;

        DTabItem selectedTab = owner.getSelectedTab();
        if (selectedTab == null) return;

        TabContent tabControl = selectedTab.getTabControl();
        // For a script tab, the selected inner panel decides what to open.
        if (tabControl instanceof IntelliShellScriptTab) {
            tabControl = ((IntelliShellScriptTab) tabControl).getSelectedPanel();
        }

        if (tabControl instanceof RecentAction) {
            openDocument((RecentAction) tabControl);
        }
    }

    public void openDocument(RecentAction document) {
        // The feature access check and the confirmation must both pass before any file is chosen
        // or opened.
        if (!AppInfo.checkFeature(document.getShell(), document.getAppFeature())) {
            return;
        }
        if (!confirmOpen(document)) {
            return;
        }
        openFiles(document, chooseFiles(document));
    }

    public void openDocumentFile(RecentAction document, String path) {
        if (!AppInfo.checkFeature(document.getShell(), document.getAppFeature())) {
            return;
        }
        if (!confirmOpen(document)) {
            return;
        }
        openFiles(document, List.of(new File(path)));
    }

    // Files over 20 MB, or whose size cannot be read, count as too large.
    public boolean isFileTooLarge(File file) {
        try {
            // The limit is 20 * 1024 * 1024 bytes; a file of exactly that size is still accepted.
            return Files.size(file.toPath()) > 20971520L;
        } catch (IOException e) {
            return true;
        }
    }

    // Returns whether the file looks binary, together with its detected media type.
    public Pair detectBinary(File file) {
        try {
            String mediaType = new Tika().detect(file);
            return new Pair(Boolean.valueOf(!mediaType.startsWith("text/") && !mediaType.equals("application/javascript")), mediaType);
        } catch (IOException e) {
            return new Pair(Boolean.valueOf(true), null);
        }
    }

}
