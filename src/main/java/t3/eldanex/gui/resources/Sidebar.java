/*
 * Builds the application's left column: a narrow strip of labeled tabs and a collapse button
 * beside a vertical split pane. The split pane's top holds the connection tree and its bottom
 * hosts one panel at a time, such as Operations or My resources. Panels are switched by
 * showOnlyPanel, which restores the weights a panel saved, and by maximizePanel, which saves them,
 * hides the panel and maximizes the tree. While collapsed the split pane is hidden and excluded,
 * and a tab click lends the panel's content to a FloatingWindow instead. Panel methods return
 * early during shutdown or suspension, or once the split pane is disposed, and most finish through
 * redraw, which also relays out the holders.
 */
package t3.eldanex.gui.resources;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Sash;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ConnectionTree;
import app.resourcetree.ResourceTreeView;
import t3.utils.FeatureFlags;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.operations.OperationsSource;
import t3.utils.operations.view.OperationsBrowser;
import t3.utils.operations.view.OperationsView;

/**
 * Main sidebar container with tabs which open panels like "Operations".
 */
public class Sidebar extends Composite {

    private AppWindow appWindow;
    /**
     * Read by the paint listeners, the tab actions and CollapsibleArea; changed only by
     * expandSidebar and collapseSidebar.
     */
    private boolean collapsed;

    ConnectionTree connectionTree = null;
    private SplitPane splitPane;
    private Composite connectionTreeHolder;
    private Composite panelHolder;
    private OperationsPane operationsPane;
    private Composite sidebarHolder;
    private SidebarTab operationsTab;

    private Composite tabStrip;
    private SidebarTab openConnectionsTab;
    private Composite buttonHolder;
    private ToolBarButton collapseButton;
    private SidebarTab myResourcesTab;
    private MyResourcesPane myResourcesPane;
    private Composite extraPanel;
    private Composite extraPanel2;
    private ResourceTreeView sharedFolderView;
    /**
     * Non-null means the MouseUp relayout hook on the split pane's sash is already installed.
     */
    private Sash sash;

    public Sidebar(Composite parent, AppWindow appWindow) {
        super(parent, SWT.NONE);
        this.appWindow = appWindow;
        setLayout(LayoutBuilder.fillDefaults().margins(8, 2, 8, 5).build());
        setLayoutData(LayoutDataBuilder.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true).build());

        this.sidebarHolder = new Composite(this, SWT.NONE);
        sidebarHolder.setLayout(LayoutBuilder.fillDefaults()
                .spacing(1, 1)
                .margins(0, 0)
                .columns(2).build());
        sidebarHolder.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true)
                .build());
        // The border is painted only while expanded, so the collapsed strip shows no frame.
        sidebarHolder.addPaintListener(e -> {
            if ( ! collapsed) {
                WidgetUtils.drawBorder(e.gc, sidebarHolder,
                        Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                        true,true,false, true);
            }
        });

        // Setup sidebar tab strip: "Open connections", "Operations", "My resources"
        Composite sidebar = new CollapsibleArea(sidebarHolder, this::isCollapsed, SWT.NONE);
        sidebar.setLayout(LayoutBuilder.fillDefaults()
                .margins(0, 0)
                .margins(1, 0, 1, 1).build());
        // Fixed strip width hint, wider on Linux; the strip grabs no horizontal space, leaving the
        // rest of the row to the split pane.
        sidebar.setLayoutData(LayoutDataBuilder.create()
                .grab(false, true)
                .hint(Platform.isLinux() ? 36 : 28, -1)
                .build());

        // Tab strip at the left
        this.tabStrip = new TabStrip(this, sidebar, SWT.NONE);
        tabStrip.setLayout(LayoutBuilder.fillDefaults().build());
        tabStrip.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        tabStrip.addPaintListener(e -> {
            if ( ! collapsed) {
                WidgetUtils.drawBorder(
                        e.gc,
                        tabStrip,
                        Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                        false,
                        false,
                        false,
                        true);
            }
        });

        // Selection follows the visibility of the connection tree holder. The click does something
        // only while collapsed, when it floats the connection tree control beside the strip.
        this.openConnectionsTab = new LabeledTab(tabStrip, "Open connections", () -> ! WidgetUtils.isDisposed(connectionTreeHolder) && connectionTreeHolder.isVisible(), () -> {
            if (collapsed) {
                new FloatingWindow(appWindow.getShell(),
                        (Composite) AppWindow.getInstance().getConnectionTree().getControl(),
                        sidebar.getBounds(),
                        ((GridLayout) getLayout()).marginBottom,
                        () -> openConnectionsTab.setSelected(false)
                ).open();
            }
        });

        // Holder for the buttons (excluding the "collapse/expand" button)
        this.buttonHolder = new Composite(sidebar, SWT.NONE);
        buttonHolder.setLayout(LayoutBuilder.fillDefaults()
                .margins(0, 0)
                .build());
        buttonHolder.setLayoutData(LayoutDataBuilder.create().build());

        // "My resources" sidebar tab
        if (FeatureFlags.TEAM_SHARING.isEnabled()) {
            // The supplier dereferences myResourcesPane only when called, which is why the pane
            // may be built after this tab, by createMyResourcesPane further down.
            this.myResourcesTab = new LabeledTab(buttonHolder, "My resources", () -> myResourcesPane.isVisible(), () -> {
                if (collapsed) {
                    new FloatingWindow(appWindow.getShell(),
                            myResourcesPane.getContent(),
                            sidebar.getBounds(),
                            ((GridLayout) sidebarHolder.getLayout()).marginBottom,
                            () -> myResourcesTab.setSelected(false)
                    ).open();
                } else {
                    togglePanel(myResourcesPane);
                }
            });
        }

        // "Operations" sidebar tab
        this.operationsTab = new LabeledTab(buttonHolder, "Operations", () -> operationsPane.isVisible(), () -> {
            // Collapsed: the pane's content is lent to a popup, and the close callback deselects
            // the tab again. Expanded: togglePanel shows the panel alone or hides it.
            if (collapsed) {
                new FloatingWindow(
                        appWindow.getShell(),
                        operationsPane.getContent(),
                        sidebar.getBounds(),
                        ((GridLayout) sidebarHolder.getLayout()).marginBottom,
                        () -> operationsTab.setSelected(false)
                ).open();
            } else {
                togglePanel(operationsPane);
            }
        });

        // "Collapse/expand sidebar" button
        this.collapseButton = new ToolBarButton(sidebar, IconLoader.load(IconName.PrevPage), "Collapse sidebar", () -> {
            if (collapsed) {
                expandSidebar();
            } else {
                collapseSidebar();
            }
        });
        collapseButton.addPaintListener(e -> {
            WidgetUtils.drawBorder(e.gc,
                    collapseButton,
                    Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),false, collapsed, false, true);
        });

        sidebar.setBackground(ThemeColors.getSidebarBackground());

        // Main sidebar with connection tree + panels
        this.splitPane = new SplitPane(sidebarHolder, SWT.NONE);
        splitPane.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        splitPane.setOrientation(SWT.VERTICAL);

        // Construct main sidebar area with connection tree
        this.connectionTreeHolder = new Composite(splitPane, SWT.NONE);
        connectionTreeHolder.setLayout(LayoutBuilder.fillDefaults().margins(0, 0, Platform.isMac() ? 0 : 7, 0).build());
        connectionTreeHolder.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        this.connectionTree =  ConnectionTree.open(connectionTreeHolder, appWindow);

        connectionTree.getControl().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        connectionTree.getTree().addListener(SWT.Resize, e -> {
            appWindow.updateLayout();
        });

        // Area in which panels like "Operations" are shown
        this.panelHolder = new Composite(splitPane, SWT.NONE);
        panelHolder.setLayout(LayoutBuilder.fillDefaults().build());
        panelHolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        sidebarHolder.layout(true, true);

        // Creating the pane and then hiding it also records the current weights as the ones its
        // first showOnlyPanel restores.
        if (myResourcesTab != null) {
            createMyResourcesPane();
            maximizePanel(myResourcesPane);
        }

        // Operations starts hidden the same way, so after construction the connection tree
        // normally fills the split pane.
        if (operationsTab != null) {
            openOperations();
            showOperationsPanel();
        }

        // The panelHolder resize triggers when panels are switched / shown
        panelHolder.addListener(SWT.Resize, e -> {

            // Relayout the split pane when the sash is released
            if (sash == null) {
                // The sash is looked up here rather than at construction; once it is found, this
                // search is skipped on later resizes.
                for (Control c : splitPane.getChildren()) {
                    if (c instanceof Sash) {
                        this.sash = (Sash) c;
                        sash.addListener(SWT.MouseUp, _e -> {
                            splitPane.layout(true, true);
                        });
                        break;
                    }
                }
            }

            // Smallest sensible panel height: both button areas, the operations header and a
            // scaled 15-pixel allowance.
            int reasonableOperationsHeight = buttonHolder.getClientArea().height
                    + collapseButton.getClientArea().height
                    + operationsPane.getHeaderHeight()
                    + WidgetUtils.scale(15);

            // Give the panel area at least the height of the tab buttons and the panel header
            if (panelHolder.getSize().y < reasonableOperationsHeight && splitPane.getClientArea().height > 0) {
                // Weights are integer percentages of the split pane height, capped at 100.
                // Example: 120 px needed in a 600 px pane gives 12000/600 = 20, so weights {80,
                // 20}; in a 100 px pane 120 is capped to 100, giving {0, 100}.
                int percentage = Math.min(100, 100* reasonableOperationsHeight
                        / splitPane.getClientArea().height);
                splitPane.setWeights(new int[] {100 - percentage, percentage});
            }
        });

        this.connectionTree.getTreeViewer().refresh();
        this.panelHolder.redraw();
    }

    public Composite getTabStrip() {
        return tabStrip;
    }

    /**
     * Returns during shutdown or after disposal. Otherwise it puts the tab back into the strip's
     * layout and creates a fresh OperationsPane in panelHolder, replacing the reference to any
     * earlier one.
     */
    public void openOperations() {
        if (appWindow.isShuttingDown() || splitPane.isDisposed()) {
            return;
        }
        operationsTab.setVisible(true);
        ((GridData) operationsTab.getLayoutData()).exclude = false;
        this.operationsPane = new OperationsPane(panelHolder, SWT.NONE, appWindow);
        splitPane.layout(true, true);
    }

    void detachOperations() {

        // If the operations content is currently lent to a popup, closing that window moves it
        // back to its own pane before the tab is hidden.
        Composite parentContainer = operationsPane.getContent().getParent();
        if (parentContainer instanceof PopupHost) {
            ((PopupHost) parentContainer).getWindow().close();
        }

        // Hiding alone would still reserve grid space; exclude removes the tab from the strip's
        // layout.
        operationsTab.setVisible(false);
        ((GridData) operationsTab.getLayoutData()).exclude = true;

        DockTabFolder tabFolder = appWindow.getTabs().getFocusedFolder();
        DTabItem item = appWindow.getTabs().addTab(tabFolder, false);
        item.setShowClose(true);
        item.setText("Operations");

        // The new browser tab receives the current split weights as a list.
        Control browser = OperationsBrowser.create(tabFolder, appWindow, getSplitWeights(), false);
        item.setControl(browser);
        tabFolder.setSelection(item);

        item.getTabFolder().layout();

        appWindow.applyBasic(getShell());

        layout(true, true);
        appWindow.updateLayout();
    }

    public OperationsPane getOperationsPane() {
        return operationsPane;
    }

    public OperationsSource getOperationsSource() {
        return operationsPane.getOperationsSource();
    }

    public OperationsView getOperationsView() {
        return operationsPane.getOperationsView();
    }

    public Optional getSelectedOperation() {
        return operationsPane.selectedOperation();
    }

    public Optional getSelectedOperationOrNull() {
        return operationsPane.selectedOperationOrNull();
    }

    /**
     * Boxes the split pane's int weights into a list, the form used by the operations browser and
     * setSplitWeights.
     */
    public List getSplitWeights() {
        return Arrays.stream(splitPane.getWeights()).boxed().collect(Collectors.toList());
    }

    /**
     * Ints.toArray unboxes the list, so it must contain no null elements.
     */
    public void setSplitWeights(List weights) {
        splitPane.setWeights(Ints.toArray(weights));
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** Shows the current state of the operations at once. */
    public void refreshViews() {
        // Skips the refresh before the pane exists or after its view is disposed.
        if (operationsPane != null && !operationsPane.getOperationsView().isDisposed()) {
            operationsPane.getOperationsView().refresh();
        }
    }

    /** Hides the whole sidebar, leaving its space to the tabs. */
    public void hide() {
        show(false);
    }

    public void toggle() {
        show(!isVisible());
    }

    /**
     * setVisible alone would leave an empty gap; exclude drops the sidebar from its parent's grid,
     * and the parent relayout reclaims the space.
     */
    private void show(boolean visible) {
        setVisible(visible);
        ((GridData) getLayoutData()).exclude = !visible;
        getParent().layout(true, true);
    }

    public void toggleCollapsed() {
        if (collapsed) {
            expandSidebar();
        } else {
            collapseSidebar();
        }
    }

    /** Shows the split pane with connection tree and panels again. */
    public void expandSidebar() {
        collapseButton.setImage(IconLoader.load(IconName.PrevPage));
        collapseButton.setToolTipText("Collapse sidebar");
        splitPane.setVisible(true);
        ((GridData) splitPane.getLayoutData()).exclude = !splitPane.getVisible();
        collapsed = false;
        appWindow.expandTree();
        redraw();
        appWindow.updateLayout();
    }

    /**
     * Hides and excludes the split pane, leaving only the tab strip column. The flag is set after
     * the first relayout and before redraw, so the paint listeners and the collapse button's
     * border already see the collapsed state when repainted.
     */
    public void collapseSidebar() {
        collapseButton.setImage(IconLoader.load(IconName.NextPage));
        collapseButton.setToolTipText("Expand sidebar");
        splitPane.setVisible(false);
        ((GridData) splitPane.getLayoutData()).exclude = !splitPane.getVisible();
        layout(true,true);
        collapsed = true;
        appWindow.collapseTree();
        redraw();
        appWindow.updateLayout();
    }

    /**
     * A visible panel is hidden and the tree takes the pane; a hidden one is shown alone with its
     * saved weights.
     */
    public void togglePanel(SidebarPanel panel) {
        if (panel.isVisible()) {
            maximizePanel(panel);
        } else {
            showOnlyPanel(panel);
        }
    }

    /** Hides the operations panel so that the connection tree fills the split pane. */
    public void showOperationsPanel() {
        maximizePanel(operationsPane);
    }

    /**
     * Only the child equal to the given panel is hidden and excluded; other panels keep their
     * visibility while the split pane is maximized to the tree holder.
     */
    public void maximizePanel(SidebarPanel panel) {

        if (appWindow.isShuttingDown() || appWindow.isSuspended()) {
            return;
        }
        if (WidgetUtils.isDisposed(splitPane)) {
            return;
        }

        for (Control child : panelHolder.getChildren()) {
            boolean isVisible = child.equals(panel);

            // Saved before any change is made, so the stored value is the split as it was when the
            // call began; if panelHolder has no children, nothing is saved.
            panel.setSavedWeights(splitPane.getWeights());

            if (isVisible) {
                child.setVisible(false);
                ((GridData) child.getLayoutData()).exclude = true;
            }
        }

        operationsTab.setVisible(true);
        // The Operations tab is made visible whichever panel was passed.
        splitPane.setMaximizedControl(connectionTreeHolder);

        if (WidgetUtils.isDisposed(sidebarHolder)) {
            return;
        }

        redraw();
        appWindow.updateLayout();
    }

    public void hideOperationsTab() {
        operationsTab.setVisible(false);
        ((GridData) operationsTab.getLayoutData()).exclude = true;
        operationsPane.setVisible(false);
        redraw();
    }

    public void showOperationsTab() {
        showOperationsTab(false);
    }

    /**
     * Without force the call does nothing while operations selection is enabled. With force, the
     * operations view is first moved back into the pane's content. Either path ends in
     * showOnlyPanel, which turns selection off again.
     */
    public void showOperationsTab(boolean force) {

        if (appWindow.isShuttingDown() || appWindow.isSuspended()) {
            return;
        }
        if (WidgetUtils.isDisposed(splitPane)) {
            return;
        }
        if ( ! force && isOperationsSelectionEnabled()) {
            return;
        }

        if (force) {
            operationsPane.getOperationsView().setParent(operationsPane.getContent());
        }

        operationsTab.setVisible(true);
        ((GridData) operationsTab.getLayoutData()).exclude = false;
        showOnlyPanel(operationsPane);
    }

    /** show sidebar, but only with a single panel. Other panels are hidden. */
    public void showOnlyPanel(SidebarPanel panel) {

        if (appWindow.isShuttingDown() || appWindow.isSuspended()) {
            return;
        }
        if (WidgetUtils.isDisposed(splitPane)) {
            return;
        }
        // Clearing the maximized control lets the split pane lay out both the tree and the panel
        // area again.
        splitPane.setMaximizedControl(null);
        panelHolder.setVisible(true);

        for (Control child : panelHolder.getChildren()) {
            boolean isVisible = child.equals(panel);
            child.setVisible(isVisible);
            // Hidden panels take no space in the layout
            ((GridData) child.getLayoutData()).exclude = ! isVisible;
        }

        // Restores the weights this panel saved when maximizePanel last hid it.
        splitPane.setWeights(panel.getSavedWeights());
        // With selection off, a later non-forced showOperationsTab is no longer ignored.
        setOperationsSelectionEnabled(false);
        redraw();
        appWindow.updateLayout();
    }

    public SplitPane getSplitPane() {
        return splitPane;
    }


    public void setOperationsSelectionEnabled(boolean enabled) {
        operationsPane.setSelectionEnabled(enabled);
    }

    public boolean isOperationsSelectionEnabled() {
        return operationsPane.isSelectionEnabled();
    }

    /**
     * Also true after maximizePanel has hidden the operations pane.
     */
    public boolean isOperationsHidden() {
        return ! operationsPane.isVisible();
    }

    public ConnectionTree getConnectionTree() {
        return connectionTree;
    }

    public void createMyResourcesPane() {
        if (appWindow.isShuttingDown() || splitPane.isDisposed()) {
            return;
        }
        this.myResourcesPane = new MyResourcesPane(panelHolder, SWT.NONE, appWindow);
        splitPane.layout(true, true);
    }

    /**
     * Besides repainting, relays out the holder and split pane so that visibility and exclude
     * changes made by callers take effect; each tab button is repainted so its selected state
     * follows the panels.
     */
    @Override
    public void redraw() {
        super.redraw();

        openConnectionsTab.redraw();
        for (Control c : buttonHolder.getChildren()) {
            c.redraw();
        }
        collapseButton.redraw();

        sidebarHolder.layout(true,true);
        splitPane.layout(true, true);
    }
}
