package t3.utils.ao.tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabRestoreErrorPanel;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.PropertyMap;
import t3.utils.ToolBarHost;
import app.utils.connman.Connection3;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.ImageFactory;
import t3.utils.gui.TasksSelectionListener;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.CopyOperation;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.state.WindowMemento;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutManager;
import t3.utils.widgets.ColorProvider;
import t3.utils.widgets.DefaultTabFolderListener;
import t3.utils.widgets.DpiSashForm;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

/**
 * Central TabManager is always a Composite containing 1 or more CTabFolders in nested arrangement with 1 or more
 * SashForms. For example: <br>
 * <br>
 *
 * <pre>
 * TabManager
 * [Composite]
 * |------------ Top Folder [CTabFolder]
 * |---------- |  1st tab [CTabItem]
 * |---------- |  2nd tab [CTabItem]
 * |---------------+Bottom Folder [CTabFolder]
 * |---------- |---+ 1st tab [CTabItem]
 * |---------- |---+ 2nd tab [CTabItem]
 * </pre>
 */
public abstract class TabManager {
    private static final boolean ENABLED = true;


    // class variables
    private static HashMap managersByShell = new HashMap();


    /**
     * The top level composite containing any number of {@link DockTabFolder}s in a nested arrangement.
     */
    private final Composite container;
    /**
     * List of all managed {@link DpiSashForm}s.
     */
    private List<DpiSashForm> sashes = new ArrayList<>();
    /**
     * List of all managed {@link DockTabFolder}s.
     */
    final List<DockTabFolder> folders = new ArrayList<>();
    /**
     * Helper for handling tab drag-and-drop operations.
     */
    private final TabDragListener disposalHelper = new TabDragListener(this);
    /**
     * Tracks the most-recently activated tab.
     */
    private DTabItem activeTab = null;
    /**
     * The root level {@link DpiSashForm} sash.
     */
    private DpiSashForm rootSash;
    /**
     * Deprecated folder list.
     */
    @Deprecated
    final List legacyFolders = new ArrayList();
    /**
     * Callback applied to newly created folders, e.g. to attach menus.
     */
    private final Consumer folderInitializer;
    //
    // state for session restore
    //
    /**
     * Parent composite whose StackLayout shows the restore progress UI until the restore is finished, and then the
     * <code>container</code>.
     */
    private Composite restoreComposite = null;
    /**
     * Layout for swapping between the restore UI and the real <code>container</code>.
     */
    private StackLayout restoreLayout = null;
    /**
     * Progress indicator label.
     */
    Label restoreLabel;
    /**
     * Progress meter.
     */
    ProgressBar restoreProgress;
    /**
     * Timer used to update the progress indicator.
     */
    private Timer restoreTimer;
    /**
     * True if restore processing is not complete.
     */
    static boolean restoreInProgress = false;
    /**
     * True once the user aborted the restore.
     */
    private boolean restoreCancelled;
    private List<SelectionListenerFactory> selectionListeners = new ArrayList<>();
    private List<FocusListenerFactory> focusListeners = new ArrayList<>();
    private List<MouseListenerFactory> mouseListeners = new ArrayList<>();
    private List<EventListenerFactory> eventListeners = new ArrayList<>();
    private List<PaintListenerFactory> paintListeners = new ArrayList<>();
    private List<TabFunction> tabFolderListeners = new ArrayList<>();
    private List<ShellListenerFactory> shellListeners = new ArrayList<>();
    private List<DisposeListenerFactory> disposeListeners = new ArrayList<>();
    private List<ListenerCallback> tabInitializers = new ArrayList<>();
    private List<DisposeCallback> tabBinders = new ArrayList<>();






    /**
     * Constructor.
     *
     * @param parent            the enclosing composite widget
     * @param folderInitializer callback applied to newly created folders
     */
    protected TabManager(final Composite parent, final Consumer folderInitializer) {
        this.folderInitializer = folderInitializer;

        // A restoring memento of the primary or undocked composite type turns on the restore UI.
        // In that case the container lives inside a StackLayout under a progress panel, and
        // finishRestore swaps it in.
        final PropertyBag restoreState = CopyOperation.getCurrent();
        if (restoreState != null && (restoreState.getType().equals("PrimaryDTabFolderComposite")
            || restoreState.getType().equals("UndockedDTabFolderComposite"))) {

            this.restoreComposite = new Composite(parent, 0x0);
            this.restoreComposite.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .span(1, 1)
                .grab(true, true)
                .build());
            this.restoreLayout = new StackLayout();
            this.restoreComposite.setLayout(restoreLayout);

            container = new Composite(restoreComposite, 0x0);

            // The cancel shortcut stays enabled only until the first cancel.
            ShortcutManager.INSTANCE.getShortcutTable()
                .bind(Action2.SESSION_RESTORE_CANCEL)
                .when(() -> !this.restoreCancelled)
                .onExecute(() -> {
                    this.cancelRestore();
                    return false;
                });

            Composite restoreUi = this.createRestoreUi(this.restoreComposite);
            restoreLayout.topControl = restoreUi;

            // This is a daemon timer, so it never keeps the JVM alive. The progress task first
            // runs after 100 ms and then every 50 ms until finishRestore or container disposal
            // cancels it.
            restoreTimer = new Timer("Restoration Progress Timer", true);
            restoreTimer.scheduleAtFixedRate(new RestoreProgressTask(this, restoreUi), 100, 50);

            container.addDisposeListener((DisposeEvent event) -> {
                restoreTimer.cancel();
            });
        } else {
            container = new Composite(parent, 0x0);
        }

        container.addDisposeListener((DisposeEvent event) -> {
            disposalHelper.dispose();
        });
        container.setLayout(LayoutBuilder.fillDefaults().build());
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        final Shell shell = container.getShell();

        rootSash = this.createSash(container, SWT.HORIZONTAL);
        rootSash.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // At construction no folder exists yet, so these factories are only stored. bindListeners
        // applies them to every folder created later.
        this.addSelectionListenerFactory((DockTabFolder folder) -> {
            return new TabActivateListener(this, shell);
        });

        this.addFocusListenerFactory((DockTabFolder folder) -> {
            return new TabFocusListener(this);
        });

        this.addMouseListenerFactory((DockTabFolder folder) -> {
            return new TabMouseListener(this, folder);
        });

        // One shared dispose listener serves every tab. When a tab is disposed while the AppWindow
        // is available, it commits pending edits of the new selection and refreshes the window.
        final DisposeListener listener = (DisposeEvent event) -> {
            if (AppWindow.getInstance().isAvailable()) {
                this.commitPendingEdits();
                this.refreshWindow(false, false);
            }
        };

        this.addTabBinder((DTabItem tab) -> {
            return listener;
        });

        this.addEventListenerFactory((DockTabFolder folder) -> {
            return new Pair<>(SWT.MenuDetect, new TabMenuListener(this, folder));
        });

        this.addPaintListenerFactory((DockTabFolder folder) -> {
            return (PaintEvent e) -> {
                final DTabItem selectedTab = folder.getSelectedTab();
                Color tabColor = null;

                // The strip color is taken first from the tab itself, then from content that is a
                // ColorProvider, then from the connection's tab colors for the editor's database
                // name.
                if (AppInfo.hasFeature(Feature.TAB_COLORING)) {
                    for (final DTabItem tab : folder.getTabs()) {
                        final TabContent content = tab.getTabControl();
                        if (content != null && !content.isDisposed()) {
                            Color color = tab.getColor();
                            if (color == null) {
                                if (content instanceof ColorProvider) {
                                    color = ((ColorProvider)content).getColor();
                                }

                                if (color == null && content instanceof ConnectionBoundEditor) {
                                    final ConnectionBoundEditor editor = (ConnectionBoundEditor)content;
                                    final Connection3 con = editor.getConnection();
                                    if (con != null) {
                                        color = con.getAppearance().getColor(editor.getDatabaseName());
                                    }
                                }
                            }

                            if (color != null) {
                                // A tab with zero width gets no strip. The strip is 3 px high and
                                // one pixel narrower than the tab, and it starts one pixel in from
                                // the tab's left edge.
                                final Rectangle tbounds = tab.getBounds();
                                if (tbounds.width > 0) {
                                    // Apply colour indicator to the tab top
                                    final int tabHeight = 3;
                                    final int corrWidth = WidgetUtils.toImageWidth(tbounds.width - 1);
                                    e.gc.drawImage(ImageFactory.colorSwatch(color, corrWidth, tabHeight), tbounds.x + 1, tbounds.y);
                                }

                                // Only the selected tab's color is used for the folder border
                                // below.
                                if (selectedTab == tab) {
                                    tabColor = color;
                                }
                            }
                        }
                    }
                }

                if (tabColor != null) {
                    // Apply colour indicator to the tab border
                    e.gc.setBackground(tabColor);
                    e.gc.setForeground(tabColor);

                    final Rectangle bounds = folder.getBounds();
                    final Rectangle tbounds = selectedTab.getBounds();

                    final int tabHeight = tbounds.height;
                    final int selIndex = folder.indexOf(selectedTab);

                    // line across top of the folder to the left of the selected tab
                    if (selIndex > 0) {
                        e.gc.drawLine(0, tabHeight - 1, tbounds.x, tabHeight - 1);
                    }

                    // side of selected tab
                    e.gc.drawLine(tbounds.x, 0, tbounds.x, tabHeight - (selIndex == 0 ? 0 : 1));
                    e.gc.drawLine(tbounds.x + tbounds.width, 0, tbounds.x + tbounds.width, tabHeight - 1);

                    // line across top right of the folder after the selected tab
                    e.gc.drawLine(tbounds.x + tbounds.width, tabHeight-1, bounds.width, tabHeight-1);

                    // line on client area. Move a little away from the edge so nothing is cut when scaled
                    final int w = (int) Math.round(1 * WidgetUtils.getScaleFactor());
                    e.gc.drawLine(0, tbounds.height, 0, bounds.height);
                    e.gc.drawLine(bounds.width -w, tbounds.height, bounds.width -w, bounds.height);
                    e.gc.drawLine(0, bounds.height -w, bounds.width -w, bounds.height -w);
                }
            };
        });

        this.addTabFolderListenerFactory((DockTabFolder folder) -> {
            return new DefaultTabFolderListener();
        });

        this.addShellListenerFactory((DockTabFolder folder) -> {
            return new FolderShellListener(this, folder);
        });

        this.addEventListenerFactory((DockTabFolder folder) -> {
            return new Pair<>(SWT.Resize, (Listener) (Event e)-> {
                folder.getOwner().notifyChanged();
            });
        });

        this.addDisposeListenerFactory((DockTabFolder folder) -> {
            return (DisposeEvent e) -> {
                this.unregisterFolder(folder);
            };
        });

        // Only one manager is kept per shell. A second manager built on the same shell replaces
        // the first in this map.
        managersByShell.put(container.getShell(), this);
    }

    protected IInputValidator createTabNameValidator() {
        // A null result means the name is accepted. Names of up to 125 characters pass, and 126 or
        // more are rejected with the message.
        return (String newText) -> {
            // text, max-length = 125 chars
            return newText.length() > 125? "Tab name is too long (Maximum 125 characters)" : null;
        };
    }

    /**
     * Performs any work required after a change has been made to the set of tabs managed by this instance.
     */
    public abstract void onTabsChanged();



    /**
     * Swaps the restore progress UI out for the tab container, if a restore UI was created.
     */
    protected void finishRestore() {
        if (restoreComposite != null) {
            restoreTimer.cancel();

            restoreLayout.topControl = container;
            // Off macOS, redraw is paused during the relayout and resumed in a later event-loop
            // pass, after the swapped-in container has been laid out.
            if (!Platform.isMac()) restoreComposite.setRedraw(false);
            restoreComposite.layout(true, true);

            if (!Platform.isMac()) {
                Display d = WidgetUtils.getDisplay();
                d.asyncExec(()-> {restoreComposite.setRedraw(true);});
            }
        }
    }

    private Composite createRestoreUi(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayoutData(LayoutDataBuilder.swtDefaults()
            .align(SWT.FILL, SWT.FILL)
            .span(1, 1)
            .grab(true, true)
            .build());
        panel.setLayout(LayoutBuilder.create()
            .columns(1)
            .build());

        final Composite progressRow = new Composite(panel, SWT.NONE);
        progressRow.setLayoutData(LayoutDataBuilder.swtDefaults()
            .align(SWT.FILL, SWT.BOTTOM)
            .span(1, 1)
            .grab(true, true)
            .build());
        progressRow.setLayout(LayoutBuilder.create()
            .columns(3)
            .equalWidth(false)
            .spacing(8, 0)
            .margins(0, 0)
            .margins(0, 0, 0, 0)
            .build());

        restoreProgress = new ProgressBar(progressRow, SWT.HORIZONTAL);
        restoreProgress.setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .hint(150, SWT.DEFAULT)
                .span(1, 1)
                .grab(false, false)
                .build());
        restoreProgress.setVisible(true);
        restoreProgress.setMinimum(0);
        restoreProgress.setMaximum(100);

        restoreLabel = new Label(progressRow, SWT.NONE);
        restoreLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
            .align(SWT.LEFT, SWT.CENTER)
            .span(1, 1)
            .grab(false, false)
            .build());
        restoreLabel.setText("Restoring tabs ...");


        final ToolBar toolBar = new ToolBar(progressRow, SWT.FLAT | SWT.LEFT);
        final ToolItem cancelItem = new ToolItem(toolBar, SWT.NONE);
        cancelItem.setToolTipText("Abort Session Restore");
        cancelItem.setImage(IconLoader.load(IconName.Cancel));
        cancelItem.addSelectionListener(new AbortRestoreListener(this));

        return panel;
    }

    protected void cancelRestore() {
        this.restoreCancelled = true;
    }



    /**
     * Commits pending edits of the selected tab content immediately, then notifies about the change.
     */
    protected void commitPendingEdits() {
        final TabContent ctrl = this.getSelectedContent();
        if (ctrl instanceof TasksSelectionListener) {
            ((TasksSelectionListener)ctrl).commitPending();
        }
        if (ctrl instanceof ToolBarHost) {
             ((ToolBarHost)ctrl).updateToolBar();
        }
        notifyChanged();
    }

    protected abstract Shell getWindowShell();
    public abstract void refreshWindow(final boolean layoutChanged, final boolean checkCurrentData);

    protected DockTabFolder getDefaultFolder() {
        return null;
    }




    /**
     * Returns the current weights with one extra entry for a new child. The extra entry is the
     * integer average of the old weights, and a sash with no weights yet gets a single weight of
     * 1. For example, [2, 4] becomes [2, 4, 3], and [1, 2] becomes [1, 2, 1] because 3 / 2
     * truncates to 1.
     */
    private int[] computeWeights(final DpiSashForm sash) {
        final int[] oldWeights = sash.getWeights();
        final int[] newWeights = new int[oldWeights.length + 1];
        if (oldWeights.length < 1) {
            newWeights[0] = 1;
        } else {
            int total = 0;
            int idx = 0;
            while (idx < oldWeights.length) {
                final int value = oldWeights[idx];
                newWeights[idx] = value;
                total += value;
                ++idx;
            }
            newWeights[idx] = total / oldWeights.length;
        }
        return newWeights;
    }

    /**
     * Creates a new {@link DockTabFolder} at the first level of {@link DpiSashForm} tabs.
     *
     * @return the newly created tab folder
     */
    protected DockTabFolder addRootFolder() {
        return this.newFolderIn(rootSash);
    }

    /**
     * Weights are read before the folder is created, so they cover only the existing children.
     * They are applied afterwards, so the array length matches the new child count.
     */
    private DockTabFolder newFolderIn(final DpiSashForm sash) {
        final int[] weights = this.computeWeights(sash);
        final DockTabFolder folder = this.createFolder(sash);
        sash.setWeights(weights);
        return folder;
    }

    public DTabItem addTab(final DockTabFolder folder, int index, final boolean canBeRenamed) {
        // Only folders registered with this manager accept new tabs.
        if (!folders.contains(folder)) {
            throw new IllegalArgumentException("Parent CTabFolder does not belong here");
        }
        // A negative index appends the tab after the last one.
        if (index < 0) {
            index = folder.getItemCount();
        }
        this.debugReport();
        final DTabItem newTab = new DTabItem(folder, index, canBeRenamed);
        this.initializeTab(newTab);
        this.onTabsChanged();
        // onTabsChanged runs both when the tab is added and when it is later disposed.
        newTab.addDisposeListener((event) -> this.onTabsChanged());
        return newTab;
    }

    public DTabItem addTabAtEnd(final DockTabFolder folder) {
        return this.addTab(folder, -1, true);
    }

    public DTabItem addTab(final DockTabFolder folder, final boolean canBeRenamed) {
        return this.addTab(folder, -1, canBeRenamed);
    }



//////////////////////////////////////////////////////////////////////
//
//   Tab Create / Dispose events
//
//////////////////////////////////////////////////////////////////////

    /**
     * Called when a tab is closed: disposes empty folders and collapses redundant sashes.
     *
     * @param tab instance being closed
     */
    protected void closeTab(final DTabItem tab) {
        // The active-tab fallback must not point at a closed tab.
        if (activeTab == tab) {
            activeTab = null;
        }

        // did we close the last one in (one of ) the folders?
        // Remove that folder if there is another one
        for (int fIdx = 0; fIdx < folders.size() && folders.size() >= 2; fIdx++) {
            final DockTabFolder folder = folders.get(fIdx);
            if (!folder.isDragging()) {
                // not being dragged and now empty
                if (!folder.isDisposed() && folder.getItemCount() < 1) {
                    folder.dispose();
                }
            }
        }

        // remove disposed folders
        folders.removeIf(Widget::isDisposed);

        // Repeats until a pass removes no sash. Removing or collapsing one sash can leave its
        // parent empty, or holding a single child, and the next pass handles that parent.
        int otc = -1;
        while (otc != sashes.size()) {
            otc = sashes.size();

            // remove empty sashes in our forms
            sashes.stream()
                .filter(sash -> !sash.isDisposed())
                .filter(sash -> Arrays.asList(sash.getChildren()).stream().allMatch(Widget::isDisposed))
                .forEach(new SashCleanupAction(this));

            // simplify non-root sashes with a single form as a child
            sashes.stream()
                .filter(sash -> !sash.isDisposed())
                .filter(sash -> sash.getParent() != container)
                .filter(sash -> sash.getChildren().length == 1)
                .filter(sash -> sash.getChildren()[0] instanceof DpiSashForm)
                .forEach(sash -> {
                    // The parent's weights are saved before the child is moved in. They are
                    // restored after the wrapper sash is disposed, so the collapse keeps the sizes
                    // the parent had.
                    final Composite oldParent = sash.getParent();
                    int[] oldWeights = null;
                    if (oldParent instanceof DpiSashForm) {
                        oldWeights = ((DpiSashForm)oldParent).getWeights();
                    }
                    final DpiSashForm child = (DpiSashForm)sash.getChildren()[0];
                    child.setParent(oldParent);
                    // The child takes the disposed sash's position among its new siblings, so the
                    // on-screen order does not change.
                    child.moveBelow(sash);
                    sash.dispose();
                    if (oldWeights != null) {
                        ((DpiSashForm)oldParent).setWeights(oldWeights);
                    }
                });

            // remove disposed
            sashes.removeIf(Widget::isDisposed);
        }

        sashes.forEach(Composite::layout);

        this.debugReport();
        this.notifyChanged();
    }

    /**
     * Closes a group of tabs making multiple inquiries so the user only answers once if dealing with multiple tabs.
     *
     * @param tabs - set of tabs to be closed
     *
     * @return false if any of the tabs resist being closed; then none of them is closed.
     */
    public static boolean closeTabs(final DTabItem[] tabs) {
        // Stage 1: check if all editors can happily go
        for (final DTabItem tab : tabs) {
            if (tab.getShowClose()) {
                if (!WidgetUtils.canClose(tab)) {
                    return false;
                }
            }
        }
        // Stage 2: Can't fail below
        for (final DTabItem tab : tabs) {
            if (tab.getShowClose()) {
                tab.dispose();
            }
        }
        return true;
    }

    /**
     * Go through all active TabManagers and execute the close procedure.
     *
     * @return true if all tabs could be closed on all tab managers.
     */
    public static boolean closeAllManagers() {
        // Stops at the first manager that refuses. Managers handled before it have already closed
        // their tabs.
        for (final TabManager tabMgr : (Collection<TabManager>)managersByShell.values()) {

            // The manager's shell is activated before its tabs are asked to close.
            if (!WidgetUtils.isDisposed(tabMgr.getShell())) {
                tabMgr.getShell().setActive();
            }

            if (!closeTabs(tabMgr.getAllTabs())) {
                return false;
            }
        }
        return true;
    }


//////////////////////////////////////////////////////////////////////
//
//   Moving and splitting
//
//////////////////////////////////////////////////////////////////////

    private boolean isAllowedDrop(final DockTabFolder folder, final int index) {
        final TabManager manager = folder.getOwner();
        final DockTabFolder defaultFolder = manager.getDefaultFolder();

        // When a default folder exists, its first position is reserved and drops at index 0 are
        // refused.
        if (defaultFolder == null) return true;

        if (folder == defaultFolder && index == 0) {
            return false;
        }
        return true;
    }

    /**
     * Moving the tab to another folder
     *
     * @param tab        to move
     * @param newParent  parent folder to move to
     * @param insertPos index inside CTabFolder.
     */
    public void moveTab(final DTabItem tab, final DockTabFolder newParent, final int insertPos) {
        if (!isAllowedDrop(newParent, insertPos)) return;
        tab.moveTo(newParent, insertPos);
        this.refreshWindow(false, false);
        WidgetUtils.bringToFront(newParent.getShell());
        AppWindow.getInstance().dispatchSelection(newParent.getOwner());
        // The target may belong to another manager, so both the target owner and this manager are
        // notified.
        newParent.getOwner().notifyChanged();
        newParent.getOwner().onTabsChanged();
        this.onTabsChanged();
    }

    protected Shell createShell(final Rectangle newBounds) {
        final Shell shell = new Shell(rootSash.getDisplay(), SWT.SHELL_TRIM);
        // window icons
        shell.setImages(Window.getDefaultImages());
        shell.setText(rootSash.getShell().getText());
        shell.setLayout(new GridLayout());
        if (newBounds != null) {
            // newBounds is treated as the client area, and computeTrim grows it to the outer shell
            // bounds.
            shell.setBounds(shell.computeTrim(newBounds.x, newBounds.y, newBounds.width, newBounds.height));
        }
        return shell;
    }

    /**
     * Explode TabItem out of its current layout and create a very simple Shell in which it is the only tab.
     *
     * @param tab     to drag to its new location
     * @param bounds where the new shell is centered, or <code>null</code> to keep the content's position
     */
    public void detachTab(final DTabItem tab, final Point bounds) {
        // Layout : tab is inside a CTabFolder inside a DpiSashForm
        final Display display = rootSash.getDisplay();
        final TabContent content = tab.getTabControl();
        // The content bounds are mapped from folder coordinates to display coordinates.
        final Rectangle newBounds = display.map(tab.getTabFolder(), null, content.getBounds());
        if (bounds != null) {
            final Rectangle tabBounds = tab.getBounds();
            // The drop point is placed at the middle of a tab-sized box. For example, a point at
            // (500, 300) with a 120 x 24 tab puts the origin at (440, 288).
            newBounds.x = bounds.x - tabBounds.width/2;
            newBounds.y = bounds.y - tabBounds.height/2;
        }
        // Remember who had focus.
        final Control focusCtrl = display.getFocusControl();

        final Shell newShell = this.createShell(newBounds);
        final UndockedTabFolderShell columnMgr = new UndockedTabFolderShell(newShell, folderInitializer);
        final DockTabFolder folder = columnMgr.getFocusedFolder();
        tab.appendTo(folder);

        folderInitializer.accept(folder);
        newShell.open();
        this.refreshWindow(false, false);
        WidgetUtils.bringToFront(newShell);
        if (this.getFocusedFolder() != null) {
            AppWindow.getInstance().dispatchSelection(this.getFocusedFolder().getOwner());
        }
        // Focus is restored only if the previously focused control moved into the new shell
        // together with the tab.
        if (focusCtrl != null && !focusCtrl.isDisposed() && focusCtrl.getShell() == newShell) {
            focusCtrl.setFocus();
        }

        if (bounds == null) {
            notifyChanged();
        }
        this.onTabsChanged();
    }

    /**
     * Disposes all tabs of all undisposed folders.
     */
    protected void disposeAllTabs() {
        // Tabs are gathered first and disposed afterwards, so the folder walk ends before any
        // disposal callback runs.
        final List allTabs = new ArrayList();

        for (final DockTabFolder folder : folders) {
            if (folder.isDisposed()) {
                continue;
            }
            Collections.addAll(allTabs, folder.getTabs());
        }

        for (final DTabItem itab : (List<DTabItem>)allTabs) {
            itab.dispose();
        }
    }

    /**
     * Moves a tab into a new CTabFolder next to its current one.
     *
     * @param tabToSplit   - inside a current CTabFolder, inside a SashForm
     * @param randomWindow - orientation of the split.
     */
    public void splitTab(final DTabItem tabToSplit, final int randomWindow) {
        // Layout : tab is inside a CTabFolder inside a SashForm
        final DockTabFolder folder = tabToSplit.getTabFolder();
        final Composite compositeCurrentBelongsTo = folder.getParent();
        DockTabFolder newFolder = null;

        if (!(compositeCurrentBelongsTo instanceof DpiSashForm)) {
            Logger.error("Unexpected: folder of tabToSplit is not in a DpiSashForm");
        } else {
            // temp var that simply simplifies further code
            final DpiSashForm clientSash = (DpiSashForm)compositeCurrentBelongsTo;

            // Same orientation: the new folder joins the current sash and is placed right after
            // the split folder.
            if (randomWindow == clientSash.getOrientation()) {
                // same orientation: add the new folder to the current sash
                newFolder = this.newFolderIn(clientSash);
                newFolder.moveBelow(folder);
            } else {
                // The outer sash's weights are restored after the swap, so the nested sash keeps
                // the size the folder had.
                final int[] origWeights = clientSash.getWeights();

                final DpiSashForm newDpiSashForm = this.createSash(clientSash, randomWindow);
                newDpiSashForm.moveAbove(folder);
                folder.setParent(newDpiSashForm);

                // begin -- generate a new CTabFolder to the sash itself
                newFolder = this.newFolderIn(newDpiSashForm);
                clientSash.setWeights(origWeights);
            }
            if (newFolder != null) {
                tabToSplit.appendTo(newFolder);
                this.onTabsChanged();
            } else {
                Logger.error("Something went wrong...");
            }
            this.notifyChanged();
        }
    }

    public void debugReport() {
        // the report is switched off
        if (false && Logger.getLevel().compareTo(org.pmw.tinylog.Level.DEBUG) >= 0) {
            final StringBuilder str = new StringBuilder();
            str.append("Report for " + this.getClass() + "." + this.hashCode() + "\n");

            str.append("Sashes:\n");
            sashes.forEach(t -> str.append("\t in " + t + " --> " + Arrays.asList(t.getChildren()) + "\n"));
            str.append("Folders:\n");
            folders.forEach(f -> str.append("\t in " + f + " --> " + Arrays.asList(f.getTabs()).stream().map(tab -> tab.isDisposed()? "*disposed" : tab.getText()).collect(Collectors.toList()) + "\n"));

            Logger.debug(str);
        }
    }

    /**
     * Tracks the last active tab in this tab manager.
     *
     * @param tab the tab to activate
     */
    void setActiveTab(final DTabItem tab) {
        activeTab = tab;
    }

    /**
     * @return the folder which contains the focus, else the folder of the active tab, else the first undisposed folder.
     */
    public DockTabFolder getFocusedFolder() {
        // we must not return diposed tag folders
        if (this.isDisposed()) {
            return null;
        }

        // Display.getCurrent() is non-null only on the UI thread, so this method must be called
        // there.
        Control focusControl = Display.getCurrent().getFocusControl();
        while (focusControl != null) {
            // Only folders of this manager count. A focused folder that belongs to another manager
            // is passed over.
            if (focusControl instanceof DockTabFolder && folders.contains(focusControl)) {
                return (DockTabFolder)focusControl;
            }
            focusControl = focusControl.getParent();
        }

        // If no focused folder is found then we will try to use the active tab to get a folder
        if (activeTab != null && !activeTab.isDisposed() && !activeTab.getTabFolder().isDisposed()) {
            return activeTab.getTabFolder();
        }

        // if we still haven't found a folder then we will just return the first non disposed folder
        for (final DockTabFolder folder : folders) {
            if (!folder.isDisposed()) {
                return folder;
            }
        }
        return null;
    }

    public <T> T getContentOfType(final Class<T> type) {
        final TabContent selectedContent = this.getSelectedContent();
        if (type.isInstance(selectedContent)) {
            return type.cast(selectedContent);
        }
        return null;
    }

    public int countVisibleTabs() {
        int nTabs = 0;
        for (final DockTabFolder folder : folders) {
            if (WidgetUtils.isDisposed(folder)) {
                continue;
            }
            // All tabs of undisposed folders are counted.
            nTabs += folder.getItemCount();
        }
        return nTabs;
    }

    /**
     * Gets the tab item whose content is currently in focus. The 'focused tab folder' is given by the currently focused folder bar (tab line).
     *
     * @return the currently focused tab or <code>null</code> if there is no TabItem (widget disposed).
     */
    public DTabItem getSelectedTab() {
        final DockTabFolder tabFolder = this.getFocusedFolder();
        return tabFolder != null? tabFolder.getSelectedTab() : null;
    }

    /**
     * Calls {@link #getSelectedTab()}, and if the result is not <code>null</code> then returns the tab item's {@link TabContent}; otherwise, <code>null</code>.
     *
     * @return the currently active window's editor content or <code>null</code>.
     * @see #getSelectedTab()
     */
    public TabContent getSelectedContent() {
        final DTabItem selectedTab = this.getSelectedTab();
        if (selectedTab != null && !selectedTab.isDisposed()) {
            return selectedTab.getTabControl();
        }
        return null;
    }

    public DTabItem findTabOf(final TabContent eldaNexQuery) {
        for (final DockTabFolder comp : folders) {
            if (comp.isDisposed()) {
                continue;
            }
            for (final DTabItem tab : comp.getTabs()) {
                if (!tab.isDisposed() && tab.getTabControl() == eldaNexQuery) {
                    return tab;
                }
            }
        }
        return null;
    }

    public DTabItem[] getAllTabs() {

        List allTabs = new ArrayList();

        folders.forEach(f-> allTabs.addAll(Arrays.asList(f.getTabs())));

        return (DTabItem[])allTabs.toArray(new DTabItem[allTabs.size()]);
    }

    public void selectTab(final DTabItem tab) {
        tab.getTabFolder().setSelection(tab);
        // Selection is followed by committing pending edits of the now-selected content, which
        // also marks the state as modified.
        this.commitPendingEdits();
    }

    public void selectContent(final TabContent mcq) {
        final DTabItem tab = this.findTabOf(mcq);
        if (tab != null) {
            this.selectTab(tab);
        }
    }



//////////////////////////////////////////////////////////////////////
//
//   Propagate events to folder listeners
//
//////////////////////////////////////////////////////////////////////

    public void addSelectionListenerFactory(final SelectionListenerFactory factory) {
        // Each factory is applied immediately to the existing folders and stored for
        // bindListeners. Between the two, every folder gets each factory exactly once.
        selectionListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addSelectionListener(factory.apply(folder));
        });
    }

    public void addFocusListenerFactory(final FocusListenerFactory factory) {
        focusListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addFocusListener(factory.apply(folder));
        });
    }

    public void addMouseListenerFactory(final MouseListenerFactory factory) {
        mouseListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addMouseListener(factory.apply(folder));
        });
    }

    public void addEventListenerFactory(final EventListenerFactory factory) {
        eventListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            final Pair<Integer, Listener> pair = factory.apply(folder);
            folder.addListener(pair.getFirst(), pair.getSecond());
        });
    }

    public void addPaintListenerFactory(final PaintListenerFactory factory) {
        paintListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addPaintListener(factory.apply(folder));
        });
    }

    public void addTabFolderListenerFactory(final TabFunction factory) {
        tabFolderListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addCTabFolder2Listener(factory.apply(folder));
        });
    }

    public void addShellListenerFactory(final ShellListenerFactory factory) {
        shellListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            // The listener is added to the folder's shell, so every folder in a shell adds its own
            // listener there.
            folder.getShell().addShellListener(factory.apply(folder));
        });
    }

    private void addDisposeListenerFactory(final DisposeListenerFactory factory) {
        disposeListeners.add(factory);
        folders.forEach((DockTabFolder folder)-> {
            folder.addDisposeListener(factory.apply(folder));
        });
    }

    private void bindListeners(final DockTabFolder folder) {
        selectionListeners.forEach((SelectionListenerFactory listenerFactory)-> {
            folder.addSelectionListener(listenerFactory.apply(folder));
        });

        focusListeners.forEach((FocusListenerFactory listenerFactory)-> {
            folder.addFocusListener(listenerFactory.apply(folder));
        });

        mouseListeners.forEach((MouseListenerFactory listenerFactory)-> {
            folder.addMouseListener(listenerFactory.apply(folder));
        });

        eventListeners.forEach((EventListenerFactory listenerFactory)-> {
            Pair<Integer, Listener> pair = listenerFactory.apply(folder);
            folder.addListener(pair.getFirst(), pair.getSecond());
        });

        paintListeners.forEach((PaintListenerFactory listenerFactory)-> {
            folder.addPaintListener(listenerFactory.apply(folder));
        });

        tabFolderListeners.forEach((TabFunction listenerFactory)-> {
            folder.addCTabFolder2Listener(listenerFactory.apply(folder));
        });

        shellListeners.forEach((ShellListenerFactory listenerFactory)-> {
            folder.getShell().addShellListener(listenerFactory.apply(folder));
        });

        disposeListeners.forEach((DisposeListenerFactory listenerFactory)-> {
            folder.addDisposeListener(listenerFactory.apply(folder));
        });
    }

    public void addTabInitializer(ListenerCallback tabConsumer) {
        tabInitializers.add(tabConsumer);
    }

    private void addTabBinder(DisposeCallback binder) {
        tabBinders.add(binder);
    }

    private void initializeTab(DTabItem tab) {
        tabInitializers.forEach((ListenerCallback initializer)-> {
            tab.registerListenerCallback(initializer);
        });

        tabBinders.forEach((DisposeCallback binder)-> {
            tab.registerDisposeCallback(binder);
        });
    }

/////////////////////////////////////////////////////////////////////////////////
//
//    Getters and Setters from here on...
//
/////////////////////////////////////////////////////////////////////////////////

    /**
     * @return <code>true</code> if the container composite is disposed.
     */
    public boolean isDisposed() {
        return container.isDisposed();
    }

    public Shell getShell() {
        if (WidgetUtils.isDisposed(container)) {
            return null;
        }
        return container.getShell();
    }

    public TabDragListener getDragListener() {
        return disposalHelper;
    }

    public static Collection<TabManager> getAllManagers() {
        // The values are copied, so callers can iterate them while managers are added or removed.
        return new ArrayList(managersByShell.values());
    }

    public static TabManager getManagerForShell(Shell shell) {
        return (TabManager)managersByShell.get(shell);
    }

    /**
     * Utility method iterates all registered tab managers and fires the underlying UI SWT treeTabs <code>redraw()</code> method.
     */
    public static void redrawAll() {
        for (final TabManager mgr : (Collection<TabManager>)managersByShell.values()) {
            mgr.redraw();
        }
    }

    public static void unregisterShell(Shell shell) {
        managersByShell.remove(shell);
    }


    /**
     * Disposes the shells of all tab managers registered in <code>managersByShell</code>. This is done by the
     * TabManager constructor.
     */
    public static void disposeAllShells() {
        try {
            // A failure on one shell is logged and the loop moves on to the next. A failure of the
            // loop itself is logged and swallowed.
            for (final TabManager mgr : (Collection<TabManager>)managersByShell.values()) {
                if (mgr != null) {
                    final Shell shell = mgr.getShell();
                    if (!WidgetUtils.isDisposed(shell)) {
                        try {
                            shell.dispose();
                        } catch (final Exception disposeEx) {
                            Logger.debug("Couldn't dispose shell: ", disposeEx);
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            Logger.debug("Failed to dispose all shells: ", ex);
        }
    }

    public static DTabItem findTabInAnyManager(TabContent content) {
        for (TabManager mgr : (Collection<TabManager>)managersByShell.values()) {
            if (mgr != null) {
                DTabItem tab = mgr.findTabOf(content);
                if (!WidgetUtils.isDisposed(tab)) {
                    return tab;
                }
            }
        }
        return null;
    }

//////////////////////////////////////////////////////////////////////
//
//   Visual layout of tabs
//
//////////////////////////////////////////////////////////////////////

    protected DpiSashForm createSash(final Composite parent, final int orientation) {
        final DpiSashForm form = new TabSash(parent, orientation);
        this.registerSash(form);
        return form;
    }

    private void registerSash(final DpiSashForm sash) {
        sashes.add(sash);
    }

    private DockTabFolder createFolder(final DpiSashForm parent) {
        final DockTabFolder folder = new DockTabFolder(this, parent);
        this.attachFolder(folder);
        return folder;
    }

    private void attachFolder(final DockTabFolder folder) {
        // The folder is registered before listeners are bound.
        this.registerFolder(folder);
        this.bindListeners(folder);
    }

    /**
     * Refresh graphical display.
     */
    public void redraw() {
        if (WidgetUtils.isDisposed(container)) {
            return;
        }
        container.redraw();
        folders.forEach(Control::redraw);
    }

    /**
     * List of all {@link DockTabFolder}s managed by this instance.
     *
     * @return a list of managed folders.
     */
    List<DockTabFolder> getFolderList() {
        return folders;
    }

    /**
     * Adds a folder to the tab manager.
     *
     * @param folder the folder to register
     */
    public void registerFolder(final DockTabFolder folder) {
        folders.add(folder);
    }

    public void unregisterFolder(final DockTabFolder folder) {
        folders.remove(folder);
        this.notifyChanged();
    }

    protected Composite getContainerComposite() {
        return container;
    }

    protected boolean isSplitLayout() {
        return false;
    }

    public abstract boolean isMultiWindow();

    protected void saveWindowBounds(final WindowMemento memento) {
        final Shell shell = this.getWindowShell();
        final Rectangle bounds = shell.getBounds();
        final PropertyMap child = memento.getProperties();
        child.put("window.bounds.x", bounds.x);
        child.put("window.bounds.y", bounds.y);
        child.put("window.bounds.width", bounds.width);
        child.put("window.bounds.height", bounds.height);
        child.put("window.fullScreen", shell.getFullScreen());
        child.put("window.maximized", shell.getMaximized());
    }

    protected void restoreWindowBounds(final WindowMemento memento) {
        final PropertyMap state = memento.getProperties();
        if (state.isEmpty()) {
            return;
        }
        // Each key must be present once the map is non-empty, because a missing key fails when the
        // value is unboxed.
        final int x = (Integer)state.get("window.bounds.x");
        final int y = (Integer)state.get("window.bounds.y");
        final int width = (Integer)state.get("window.bounds.width");
        final int height = (Integer)state.get("window.bounds.height");
        final boolean fullScreen = (Boolean)state.get("window.fullScreen");
        final boolean maximized = (Boolean)state.get("window.maximized");

        final Shell shell = this.getWindowShell();
        // The location is always applied. Maximized takes precedence over full screen. The stored
        // size is used only when the window is neither maximized nor full screen.
        shell.setLocation(x, y);
        if (maximized) {
            shell.setMaximized(true);
        } else if (fullScreen) {
            shell.setFullScreen(true);
        } else {
            shell.setSize(width, height);
        }
        shell.requestLayout();
    }

    protected void saveLayout(final PropertyBag memento) {
        final Map formMap = this.serializeSash(rootSash, memento);
        memento.put("form", formMap);
    }

    protected void restoreLayoutState(final PropertyBag memento) {
        // restore saved window state, if any
        this.restoreSash(rootSash, new PropertyMap((Map)memento.get("form")));
    }

    private Map serializeSash(final DpiSashForm sash, final PropertyBag memento) {
        final PropertyMap mementoMap = new PropertyMap();

        final Control[] children = sash.getChildren();
        final int[] weights = sash.getWeights();
        final List mappedControls = new ArrayList();
        final List mappedWeights = new ArrayList();

        // weightIdx advances only for children that are written out, so "weights" stays parallel
        // to "children".
        for (int i = 0, weightIdx = 0; i < children.length; i++) {
            final Control child = children[i];
            if (child instanceof DpiSashForm) {
                final PropertyMap subMemento = new PropertyMap();
                subMemento.put("type", "form");
                subMemento.put("form", this.serializeSash((DpiSashForm)child, memento));
                mappedControls.add(subMemento.toMap());
            } else if (child instanceof DockTabFolder) {
                final PropertyMap subMemento = new PropertyMap();
                subMemento.put("type", "folder");
                subMemento.put("folder", serializeFolder((DockTabFolder)child, memento));
                mappedControls.add(subMemento.toMap());
            } else {
                // child is not a form or folder...skip it
                continue;
            }
            mappedWeights.add(Integer.valueOf(weights[weightIdx++]));
        }

        // Any orientation that has the SWT.VERTICAL bit is stored as "vertical", and everything
        // else as "horizontal".
        mementoMap.put("orientation", (sash.getOrientation() & SWT.VERTICAL) == 0? "horizontal" : "vertical");
        mementoMap.put("children", mappedControls);
        mementoMap.put("weights", mappedWeights);
        return mementoMap.toMap();
    }

    /**
     * Rebuilds one sash level from its memento. All children are created first, then the weights
     * are set, and only then does recursion fill each child. SashForm.setWeights needs one weight
     * per child that already exists, so setting weights earlier fails. Nested sashes are created
     * as HORIZONTAL here, and the recursive call replaces that with their stored orientation.
     */
    private void restoreSash(final DpiSashForm sash, final PropertyMap state) {
        sash.setOrientation("vertical".equals(state.get("orientation"))? SWT.VERTICAL : SWT.HORIZONTAL);

        final List mappedControls = (List)state.get("children");
        final List children = new ArrayList();
        for (final Map child : (List<Map>)mappedControls) {
            final PropertyMap childProps = new PropertyMap(child);
            final String type = (String)childProps.get("type");
            if ("form".equals(type)) {
                final PropertyMap mapped = new PropertyMap((Map)childProps.get("form"));
                children.add(Pair.create(new TabSash(sash, SWT.HORIZONTAL), mapped));
            } else if ("folder".equals(type)) {
                final PropertyMap mapped = new PropertyMap((Map)childProps.get("folder"));
                children.add(Pair.create(new DockTabFolder(this, sash), mapped));
            }
        }

        final List mappedWeights = (List)state.get("weights");
        final int[] weights = new int[mappedWeights.size()];
        for (int i = 0; i < mappedWeights.size(); i++) {
            weights[i] = (Integer)mappedWeights.get(i);
        }
        // The weight count must equal the number of "form" and "folder" entries created above.
        // Children of any other type are not created, so their weights must not be stored either.
        sash.setWeights(weights);

        for (final Pair p : (List<Pair>)children) {
            final Control control = (Control)p.getFirst();
            final PropertyMap mapped = (PropertyMap)p.getSecond();
            if (control instanceof DpiSashForm) {
                // Restored sashes are registered here, not through createSash, so closeTab's
                // cleanup can find them later.
                this.registerSash((DpiSashForm)control);
                this.restoreSash((DpiSashForm)control, mapped);
            } else if (control instanceof DockTabFolder) {
                // The folder was built directly rather than through createFolder. attachFolder
                // gives it the same registration and listener binding a newly created folder gets.
                this.attachFolder((DockTabFolder)control);
                this.restoreFolder((DockTabFolder)control, mapped);
            }
        }
    }

    private Map serializeFolder(final DockTabFolder folder, final PropertyBag memento) {
        final PropertyMap mementoMap = new PropertyMap();
        final List mappedTabs = Arrays.asList(folder.getTabs())
                .stream()
                .filter(tab -> this.isTabValid(tab))
                .map((DTabItem tab) -> serializeTab(tab, memento, tab == folder.getSelectedTab()))
                .collect(Collectors.toList());


        mementoMap.put("tabs", mappedTabs);
        return mementoMap.toMap();
    }

    private boolean isTabValid(DTabItem tab) {
        return !WidgetUtils.isDisposed(tab) && tab.getTabControl() != null && tab.getTabControl().isPersistent();
    }

    private void restoreFolder(DockTabFolder folder, PropertyMap folderState) {

        // The folder initializer runs only in shells that have no menu bar yet.
        if (folder.getShell().getMenuBar() == null) {
            folderInitializer.accept(folder);
        }
        folder.addSelectionListener(new FolderSelectionListener(this));

        final List tabs = (List)folderState.get("tabs");
        for (final Map tab : (List<Map>)tabs) {
            // Cancellation is checked before each tab, and tabs not yet restored are dropped.
            if (restoreCancelled) {
                break;
            }
            this.restoreTab(folder, new PropertyMap(tab), true);
        }
    }

    public void restoreTab(DockTabFolder folder, PropertyMap tabState, boolean onAppStartup) {
        // "canBeRenamed" must be present in the tab state, because it is unboxed here.
        final DTabItem tab = this.addTab(folder, (Boolean)tabState.get("canBeRenamed"));
        this.restoreTabContent(tab, tabState, onAppStartup);
    }

    private Map serializeTab(final DTabItem tab, final PropertyBag memento, boolean selected) {
        // normally, the tab control is just another SWT control.
        // our extended interface ensures that it knows how to
        // externalize its state into the memento.
        final TabContent control = tab.getTabControl();
        final Map mementoMap = control.externalize(memento);

        StyleRange[] styleRanges = tab.getStyleRangesCopy();
        int rangesLength = styleRanges != null? styleRanges.length : 0;
        mementoMap.put("rangesLength", rangesLength);

        // This flattening must match the keys that restoreTabContent reads back.
        for (int idx = 0; idx < rangesLength; ++idx) {
            mementoMap.put("start" + idx, styleRanges[idx].start);
            mementoMap.put("length" + idx, styleRanges[idx].length);
            mementoMap.put("fontStyle" + idx, styleRanges[idx].fontStyle);
        }

        mementoMap.put("text", tab.getText());
        mementoMap.put("canBeRenamed", tab.isDetachable());
        mementoMap.put("showClose", tab.getShowClose());
        mementoMap.put("selected", selected);
        if (tab.getColor() != null) {
            mementoMap.put("color", WidgetUtils.toInt(tab.getColor().getRGB()));
        }

        return mementoMap;
    }

    public Map describeTab(DTabItem tab, boolean selected) {
        final Map tabDescription = new HashMap();
        tabDescription.put("id", tab.getTabControl().getRestorable().getMemento().getId());
        tabDescription.put("text", tab.getText());
        tabDescription.put("canBeRenamed", tab.isDetachable());
        tabDescription.put("showClose", tab.getShowClose());
        tabDescription.put("selected", selected);
        if (tab.getColor() != null) {
            tabDescription.put("color", WidgetUtils.toInt(tab.getColor().getRGB()));
        }

        return tabDescription;
    }

    protected void restoreTabContent(final DTabItem tab, final PropertyMap tabContentState, final boolean onAppStartup) {
        final DockTabFolder folder = tab.getTabFolder();
        tab.setText((String)tabContentState.get("text"));
        tab.setShowClose((Boolean)tabContentState.get("showClose"));
        if (tabContentState.get("color") != null) {
            tab.setColor(ColorUtils.getColor(WidgetUtils.toRGB((Integer)tabContentState.get("color"))));
        }

        int rangesLength = 0;
        if (tabContentState.get("rangesLength") != null) {
            rangesLength = (Integer)tabContentState.get("rangesLength");
        }

        // Style ranges are stored as flat keys. A tab with rangesLength 2 has start0, length0,
        // fontStyle0, start1, length1 and fontStyle1. A missing rangesLength means no ranges.
        StyleRange[] styleRanges = new StyleRange[rangesLength];
        for (int i = 0; i < rangesLength; ++i) {
            StyleRange tempStyleRange = new StyleRange();
            tempStyleRange.start = (Integer)tabContentState.get("start" + i);
            tempStyleRange.length = (Integer)tabContentState.get("length" + i);
            tempStyleRange.fontStyle = (Integer)tabContentState.get("fontStyle" + i);
            tempStyleRange.font = JFaceResources.getDefaultFontDescriptor().setStyle(tempStyleRange.fontStyle)
                    .createFont(Display.getCurrent());

            // Each restored range creates a new Font. That font is disposed when the tab is
            // disposed.
            tab.addDisposeListener((DisposeEvent e) -> {
                tempStyleRange.font.dispose();
            });
            styleRanges[i] = tempStyleRange;
        }

        tab.setStyleRanges(styleRanges);

        // The content of a tab item is created in a task. this way we give the UI a chance of redrawing and
        // showing a progressbar.
        ((CopyOperation) this).runAfterRestore(()-> {
            // A restore cancelled at application startup leaves the tab without content and marks
            // it as skipped. Tabs restored at any other time are always rebuilt.
            if (this.restoreCancelled && onAppStartup) {
                tab.setRestoreSkipped(true);
            } else {
                // this is our memento instance, which will
                // deserialize the tab content from its
                // state information.
                final PropertyBag memento = JsonReader.getInstance().load((String)tabContentState.get("id"));

                // The restore method gets the AppWindow, the parent folder and the tab item.
                final ParamMap context = new ParamMap("appWindow", AppWindow.getInstance(), "parent", folder, "tabItem", tab);
                // the tab's control is an extension of SWT's
                // Control by implementing a method called
                // externalize()
                TabContent control = CopyOperation.restore(TabContent.class, memento, context);

                // If the content cannot be restored, an error panel takes its place. The close
                // button is forced on so the user can remove that tab.
                if (control == null) {
                    control = TabRestoreErrorPanel.create(folder, memento, context);
                    tab.setShowClose(true);
                }

                // set the content control for the tab
                tab.setControl(control);

                if ((Boolean)tabContentState.get("selected")) {
                    folder.setSelection(tab);
                    // CTabFolder.setSelection does not fire a Selection event, so one is sent by
                    // hand. Folder listeners such as the activation listener then react as they
                    // would to a user click.
                    Event ev = new Event();
                    ev.item = tab;
                    folder.notifyListeners(SWT.Selection, ev);
                    AppWindow.getInstance().dispatchSelection(this);
                } else if (folder.getSelectedTab() == null) {
                    // The tab that was selected is not kept: the first restored tab shows.
                    folder.setSelection(tab);
                }
            }
        });
    }

    /**
     * Marks the state as modified if the AppWindow is available.
     */
    public void notifyChanged() {
        // The null check avoids a failure when the AppWindow does not exist yet. The cast requires
        // the subclass to implement CopyOperation.
        if ((AppWindow.getInstance() != null) && AppWindow.getInstance().isAvailable()) {
            ((CopyOperation) this).markModified();
        }
    }

    public void onTabUpdated(DTabItem tab) {
        // Tab item may be undergoing restoration. In this case it will have no
        // associated TabContent.
        if (tab.getTabControl() != null) {
            this.notifyChanged();
        }
    }

}
