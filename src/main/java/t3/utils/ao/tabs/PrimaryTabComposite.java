/*
 * Main-window tab manager. It is rebuilt from the saved JSON layout when possible; otherwise it
 * starts with one root folder holding a non-detachable Quickstart tab. It tracks a single
 * quickstart tab and its welcome panel. "Split layout" here means that tab exists and is not
 * disposed, and most quickstart operations do nothing otherwise. Callbacks on the tab keep both
 * fields pointing at the live item after moves and clear them on dispose. Folder registration and
 * shell resize or move call notifyChanged, and getState snapshots window bounds plus layout.
 */
package t3.utils.ao.tabs;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TabRestoreErrorPanel;
import t3.eldanex.gui.locked.WelcomeTabBase;
import t3.eldanex.gui.locked.WelcomeTabFactory;
import t3.eldanex.gui.locked.WelcomeTabWeb;
import t3.eldanex.mongodb.app.AppStartup;
import t3.utils.settings.AppSettings;
import t3.utils.PropertyMap;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.state.CopyOperation;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public final class PrimaryTabComposite extends TabManager implements CopyOperation {

    private WelcomeTabBase quickstartPanel = null;
    private DTabItem quickstartTab;
    /**
     * Serves both as the JSON key the layout is loaded under and as the name returned by getName.
     */
    private static final String STATE_KEY = "PrimaryDTabFolderComposite";

    public static PrimaryTabComposite create(final Composite pParent, final Consumer<DockTabFolder> pCreateMenuCallback) {
        final PropertyBag layoutState = JsonReader.getInstance().load(STATE_KEY);
        // The restoring constructor reads these two entries back by the same keys, "parent" and
        // "createMenuCallback".
        final ParamMap paramMap = new ParamMap("parent", pParent, "createMenuCallback", pCreateMenuCallback);
        PrimaryTabComposite primary = CopyOperation.restore(PrimaryTabComposite.class,
                layoutState, paramMap);
        // A null result from restore falls back to a fresh build; only that fresh manager calls
        // registerState here.
        if (primary == null) {
            primary = new PrimaryTabComposite(pParent, pCreateMenuCallback);
            primary.registerState();
        }
        return primary;
    }

    public void onActivate() {
        finishRestore();
    }

    private PrimaryTabComposite(final Composite pParent, final Consumer<DockTabFolder> pCreateMenuCallback) {
        super(pParent, pCreateMenuCallback);
        getContainerComposite().setLayout(
                LayoutBuilder.create().spacing(0, 0).margins(2, 5, 8, 5).build());
        // The root folder must exist before the Quickstart tab is created at index 0 inside it.
        final DockTabFolder defaultFolder = addRootFolder();
        createQuickstart(defaultFolder);
        hookShellListeners();
    }

    PrimaryTabComposite(final TabLayoutState pLayoutState, final ParamMap pParams) {
        super((Composite) pParams.get("parent"), (Consumer<DockTabFolder>) pParams.get("createMenuCallback"));
        getContainerComposite().setLayout(
                LayoutBuilder.create().spacing(0, 0).margins(2, 5, 8, 5).build());
        // Window bounds are restored before the tab layout.
        restoreWindowBounds(pLayoutState);
        restoreLayoutState(pLayoutState);
        hookShellListeners();
    }

    @Override
    protected Shell getWindowShell() {
        return AppStartup.getMainShell();
    }

    @Override
    public boolean isMultiWindow() {
        return true;
    }

    @Override
    protected void commitPendingEdits() {
        super.commitPendingEdits();
        AppWindow.getInstance().dispatchSelection(this);
    }

    @Override
    public void registerFolder(final DockTabFolder pFolder) {
        super.registerFolder(pFolder);
        notifyChanged();
    }

    @Override
    public void refreshWindow(final boolean pCreateTab, final boolean pPrefChanged) {
        // Null unless in split layout, since getCurrentFolder asks the live panel.
        final DockTabFolder folder = getCurrentFolder();
        if (pPrefChanged) {
            removeQuickstartTab();
            if (!isTabPreferenceEnabled()) {
                return;
            }
            if (isSplitLayout()) {
                focusQuickstart(folder);
            } else {
                // Open the QuickStart tab in the first folder
                openFirstFolderTab();
            }
        } else {
            if (isFolderEmpty()) {
                openFirstFolderTab();
            } else if ((pCreateTab) && (folder != null) && (isSplitLayout())) {
                focusQuickstart(folder);
            } else if (pCreateTab) {
                openFirstFolderTab();
            }
        }
    }

    private void openFirstFolderTab() {
        if (getFolderList().isEmpty()) {
            Logger.warn("Empty folder list, will not create quickstart tab");
            return;
        }
        createQuickstart(getFolderList().get(0));
    }

    private boolean isTabPreferenceEnabled() {
        final AppSettings appSettings = AppSettings.getInstance();
        final boolean enabledInPreferences = appSettings.isQuickstartEnabled();
        final boolean seenFlag = appSettings.isQuickstartSeen();
        // Both the preference and the seen flag must be true.
        if (!enabledInPreferences || !seenFlag) {
            return false;
        }
        return true;
    }

    private boolean isFolderEmpty() {
        // A missing folder list counts as empty, so refreshWindow then tries to create the tab and
        // logs a warning instead.
        if (getFolderList().isEmpty()) {
            Logger.warn("Empty folder list, meaning there is no tabs open");
            return true;
        }
        return (getFolderList().get(0).getItemCount() == 0);
    }

    private void focusQuickstart(final DockTabFolder pFolder) {
        if ((!isSplitLayout()) || (pFolder == null)) {
            return;
        }
        quickstartPanel.setFocus();
        pFolder.setSelection(quickstartTab);
        AppWindow.getInstance().dispatchSelection(this);
    }

    public void closeQuickstart() {
        if (!isSplitLayout()) {
            return;
        }
        // The folder is read before the panel is disposed; a new panel is then shown in the same
        // folder, reusing the existing tab item.
        final DockTabFolder folder = quickstartTab.getTabFolder();
        disposeQuickstartPanel();
        showQuickstartIn(folder);
    }

    private void disposeQuickstartPanel() {
        if (!WidgetUtils.isDisposed(quickstartPanel)) {
            quickstartPanel.dispose();
            quickstartPanel = null;
        }
    }

    public void refreshQuickstart() {
        if (!isSplitLayout()) {
            return;
        }
        // Only the web variant of the panel receives pushOptions.
        if (!(quickstartPanel instanceof WelcomeTabWeb)) {
            // Not in Web Mode.
            return;
        }
        ((WelcomeTabWeb) quickstartPanel).pushOptions();
    }

    private void createQuickstart(final DockTabFolder pFolder) {
        quickstartTab = new DTabItem(pFolder, 0, false);
        // Wired before showing, because showQuickstartIn ends in onTabsChanged, which uses
        // quickstartTab in split layout.
        wireQuickstartTab();
        showQuickstartIn(pFolder);
        refreshQuickstart();
    }

    private void showQuickstartIn(final DockTabFolder pFolder) {
        // Setting the control on a DTabItem also calls notifyChanged on the owner.
        quickstartPanel = WelcomeTabFactory.createTab(pFolder);
        quickstartTab.setControl(quickstartPanel);
        pFolder.setSelection(quickstartTab);
        quickstartPanel.setFocus();
        onTabsChanged();
    }

    private void wireQuickstartTab() {
        if (quickstartTab == null) {
            return;
        }
        quickstartTab.setText("Quickstart");
        quickstartTab.setClosable(false);
        // moveTo disposes the old item, so this keeps quickstartTab on the replacement. The
        // dispose listener below does not fire for the moved-away item because it is no longer
        // attached.
        quickstartTab.addMoveCallback((old, t) -> quickstartTab = t);
        quickstartTab.addDisposeListener(pDisposeEvent -> {
            quickstartTab = null;
            if (!WidgetUtils.isDisposed(quickstartPanel)) {
                quickstartPanel.dispose();
            }
            quickstartPanel = null;
        });
    }

    @Override
    public void onTabsChanged() {
        // In split layout quickstartTab is live, so it can be dereferenced here.
        if (isSplitLayout()) {
            // Hide the close button while the quickstart tab is the only tab
            quickstartTab.setShowClose(!shouldShowClose());
        }
    }

    /**
     * For example, a first folder holding only the quickstart tab gives length 1, so this returns
     * true and onTabsChanged hides the close button; a second tab makes the length 2, and the
     * button shows.
     */
    private boolean shouldShowClose() {
        if (!isSplitLayout()) {
            return false;
        }
        // True when the first folder holds exactly one tab
        if ((getFolderList() == null) || (getFolderList().isEmpty())) {
            return false;
        }
        final DockTabFolder windowFolder = getFolderList().get(0);
        final DTabItem[] tabs = windowFolder.getTabs();
        return (tabs.length == 1);
    }

    private void removeQuickstartTab() {
        // Disposes the first-folder tab titled "Quickstart" whose content is a
        // TabRestoreErrorPanel, if there is one.
        final DTabItem tabRestoreErrorTab = findQuickstartTab();
        if (tabRestoreErrorTab != null) {
            tabRestoreErrorTab.dispose();
        }
    }

    private DTabItem findQuickstartTab() {
        // The search runs only when there is no live quickstart tab.
        if (isSplitLayout()) {
            return null;
        }
        // Assume main folder is first
        final DockTabFolder mainFolder = getFolderList().get(0);
        final DTabItem[] tabs = mainFolder.getTabs();
        for (final DTabItem pTab : tabs) {
            if (("Quickstart".equals(pTab.getText())) && (pTab.getTabControl() instanceof TabRestoreErrorPanel)) {
                return pTab;
            }
        }
        return null;
    }

    @Override
    protected boolean isSplitLayout() {
        // Split layout is defined as having a non-disposed quickstart tab.
        return !WidgetUtils.isDisposed(quickstartTab);
    }

    @Override
    protected DockTabFolder getDefaultFolder() {
        // Becomes null once the quickstart tab is disposed, because its dispose listener clears
        // the field.
        if (quickstartTab != null) {
            return quickstartTab.getTabFolder();
        } else {
            return null;
        }
    }

    public void saveQuickstart() {
        if (!isSplitLayout()) {
            return;
        }
        // Save, undo and redo map to the panel's refresh, deactivate and activate, and each is
        // skipped outside split layout.
        quickstartPanel.refresh();
    }

    public void undoQuickstart() {
        if (!isSplitLayout()) {
            return;
        }
        quickstartPanel.deactivate();
    }

    public void redoQuickstart() {
        if (!isSplitLayout()) {
            return;
        }
        quickstartPanel.activate();
    }

    private DockTabFolder getCurrentFolder() {
        if (!isSplitLayout()) {
            return null;
        }
        return quickstartPanel.getFolder();
    }

    public boolean isDirtyTracked() {
        return true;
    }

    public String getName() {
        return STATE_KEY;
    }

    public final TabLayoutState createLayoutState() {
        // Bounds are stored before the tab layout, mirroring the order used in the restoring
        // constructor.
        final TabLayoutState state = new TabLayoutState(this);
        saveWindowBounds(state);
        saveLayout(state);
        return state;
    }

    @Override
    protected void restoreTabContent(final DTabItem pTab, final PropertyMap pMap,
                                    final boolean pSelect) {
        // The check is deferred until restore finishes. A tab disposed by then is ignored, and
        // restored content that is a welcome panel is adopted as the quickstart and rewired.
        super.restoreTabContent(pTab, pMap, pSelect);
        // Re-wire a restored quickstart tab
        runAfterRestore(() -> {
            if (pTab.isDisposed()) {
                return;
            }
            if (pTab.getTabControl() instanceof WelcomeTabBase) {
                quickstartTab = pTab;
                quickstartPanel = (WelcomeTabBase) quickstartTab.getTabControl();
                wireQuickstartTab();
            }
        });
    }

    private void hookShellListeners() {
        final Shell shell = getWindowShell();
        // Window geometry changes count as layout changes for notifyChanged listeners.
        shell.addListener(SWT.Resize, pEvent -> notifyChanged());
        shell.addListener(SWT.Move, pEvent -> notifyChanged());
    }

    @Override
    protected void restoreLayoutState(final PropertyBag pEditorState) {
        super.restoreLayoutState(pEditorState);
        final AppSettings appSettings = AppSettings.getInstance();
        final boolean expectErrorTab = appSettings.isQuickstartEnabled();
        // When the quickstart is enabled, a refresh is queued after restore, as if preferences had
        // changed; it removes any error tab and recreates the quickstart if it has also been seen.
        if (expectErrorTab) {
            runAfterRestore(() -> refreshWindow(false, true));
        }
    }

    @Override
    public PropertyBag getState() {
        // Builds a new snapshot on every call.
        return createLayoutState();
    }

}
