/*
 * Builds, fills and controls the application's global toolbar, all through static state shared by
 * its methods. install loads the saved icon, label and visibility settings, creates a host
 * composite and then either adopts the shell's native toolbar or builds an SWT toolbar inside the
 * host. populateItems fills the toolbar from feature visibility and license data, and records each
 * item in itemData for hover tooltips. The right-click view menu, license changes and visibility
 * toggles all go through rebuildToolBar or applyVisibility. On older macOS, hiding the toolbar
 * also empties it and swaps its native view by reflection.
 */
package app.eldanex.gui;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.ToolItemKind;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;

/**
 * Holds all toolbar state in static fields, so only one global toolbar exists at a time and
 * install must run before any other public method.
 */
public class GlobalToolbarManager {
    private static final boolean onWindows = Platform.isWindows();
    private static final boolean onLinux = Platform.isLinux();
    private static final boolean onMac = Platform.isMac();
    /**
     * True only on Monterey or Ventura; these systems skip the shell's native toolbar and use the
     * host-drawn toolbar instead.
     */
    private static final boolean onNewerMac = Platform.isMacOsMonterey() || Platform.isMacOsVentura();
    final static int platformMargin = onWindows ? 0 : 4;
    private final static int itemSpacing = 8;
    /**
     * Gap width used by addSpacer on every platform except newer macOS, which uses 25: 25 on
     * Windows and 10 elsewhere.
     */
    private final static int separatorWidth = onWindows ? 25 : 10;

    static AppWindow appWindow;

    static ToolBar toolBar;
    private static Composite toolBarHost;

    /**
     * License seen by the last populateItems call; onLicenseChanged compares it with the current
     * license to decide whether to rebuild.
     */
    private static License license;
    /**
     * Set once the older-macOS hide path has emptied the toolbar, so that showing it again knows
     * to restore the view and refill the items.
     */
    private static boolean hiddenOnMac;
    /**
     * Native view taken from the toolbar by swapView; it is written back on show or on shell
     * close.
     */
    private static Object savedView;

    static HoverPopup tooltip;
    /**
     * Maps each ToolItem to its ToolbarEntry. It is replaced on every populateItems call, so
     * entries for disposed items do not survive a rebuild.
     */
    private static Map itemData;
    /**
     * Read once when the class loads; the equality checks on it decide enabling, restriction
     * icons, the map-reduce or value-search choice and the users/roles/feedback group.
     */
    private final static String toolBarStyle = AppSettings.getInstance().get(SettingKey.GlobalToolbar);

    /**
     * Order matters: loadVisibility also sets IconSettings, which must happen before any item is
     * created. The host must exist before setupToolBar can build into it, and applyVisibility
     * needs the finished toolbar.
     */
    public static void install(AppWindow appWindow) {
        GlobalToolbarManager.appWindow = appWindow;

        boolean visible = loadVisibility();
        createToolBarHost();
        setupToolBar();
        applyVisibility(visible);
    }

    /**
     * Creates the composite that later holds the SWT toolbar and fills the shell's width without
     * grabbing vertical space. It starts with zero margins; setupToolBar replaces them when it
     * builds its own toolbar.
     */
    private static void createToolBarHost() {
        toolBarHost = new ThemedComposite(appWindow.getShell(), SWT.NONE);
        toolBarHost.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
        toolBarHost.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
    }

    /**
     * Off newer macOS, the shell's native toolbar is tried first. Shell.getToolBar returns null
     * where the platform has none, which sends Windows, Linux and newer macOS to the host-built
     * branch.
     */
    private static void setupToolBar() {
        if (!onNewerMac) {
            toolBar = appWindow.getShell().getToolBar();
        }

        // Host-built branch: margins differ for newer macOS (10, 1, 8, 8) and the others (0, 0, 4,
        // 4), and the host paints its own border.
        if (null == toolBar) {
            if (onNewerMac)
                toolBarHost.setLayout(LayoutBuilder.create().margins(10, 1, 8, 8).build());
            else
                toolBarHost.setLayout(LayoutBuilder.create().margins(0, 0, 4, 4).build());

            // The border is drawn only on Windows and newer macOS. While the toolbar is hidden, it
            // is drawn in the host's background colour, so no line remains visible.
            toolBarHost.addPaintListener(event -> {
                if (onWindows || onNewerMac) {
                    Color dashColor = Theme.getColor("smooth-border", ColorUtils.rgb(203, 202, 203));
                    WidgetUtils.drawBorder(event.gc, toolBarHost, toolBar.isVisible() ? dashColor : toolBarHost.getBackground(), false, true, false, false);
                }
            });
            createToolBar();
        } else {
            toolBar.setForeground(ColorUtils.getForeground());
            // Native-toolbar branch: in the dark theme, a dark dropdown arrow is painted over each
            // DROP_DOWN item, placed 5 scaled pixels inside its right edge and vertically near the
            // bar's middle.
            toolBar.addPaintListener(event -> {
                if (Theme2.INSTANCE.isDark()) {
                    for (ToolItem toolItem : toolBar.getItems()) {
                        Rectangle ir = toolItem.getBounds();

                        if ((toolItem.getStyle() & SWT.DROP_DOWN) != 0) {
                            Image imgDropdown = IconLoader.loadImage("t3/utils/Icons8/dark/Dropdown-arrow.png");
                            Rectangle irImg = imgDropdown.getBounds();
                            // The arrow is drawn into a 9 by 6 target rectangle; the vertical
                            // offset is 2 scaled pixels on Catalina or earlier and 1 otherwise.
                            event.gc.drawImage(imgDropdown, irImg.x, irImg.y, irImg.width, irImg.height, ir.x + ir.width - irImg.width - WidgetUtils.scale(5), toolBar.getBounds().height / 2 - irImg.height + WidgetUtils.scale(Platform.isMacCatalinaOrEarlier() ? 2 : 1), 9, 6);
                        }
                    }
                }
            });
            toolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
            // The native toolbar is redrawn on every shell resize so the dark arrows painted above
            // track the new item bounds.
            appWindow.getShell().addListener(SWT.Resize, e -> toolBar.redraw());
            // Before the shell closes, any view saved by swapView is written back so the toolbar
            // is disposed with its own native view.
            appWindow.getShell().addListener(SWT.Close, e -> {
                if (savedView != null) {
                    try {
                        FieldUtils.writeField(toolBar, "view", savedView);
                    } catch (Exception ignored) {
                    }
                }
            });
            // The native toolbar gets the view menu here; in the other branch createToolBar
            // attaches it.
            addIconMenu(toolBar);
        }

        // Mouse listeners are added in both branches after toolBar is assigned; on Linux a rebuild
        // replaces the toolbar and does not add them again.
        toolBar.addMouseTrackListener(new ToolBarMouseTracker());
        toolBar.addMouseListener(new ToolBarMouseListener());

        populateItems(toolBar);
    }

    /**
     * Creates a fresh SWT toolbar inside the host, matching the host's background, and attaches
     * the right-click view menu. Used at install time and for Linux rebuilds.
     */
    private static void createToolBar() {
        if (toolBarHost == null)
            return;

        // The host is laid out before the toolbar is created as its child.
        toolBarHost.layout(true, true);
        toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(toolBarHost);
        toolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        toolBar.setBackground(toolBarHost.getBackground());

        addIconMenu(toolBar);
    }

    /**
     * Label setter used by addPaddedItem; on Linux with icons turned off it builds the text
     * differently than on other setups.
     */
    private static void setItemText(ToolItem ti, String text) {
        if (onLinux && IconSettings.isNoIcons()) {
            ti.setText(new String(new char[]{}) + text + new String(new char[]{}));
        } else {
            ti.setText(text);
        }
    }

    /**
     * Called after the license changes. It does nothing when the toolbar is missing, disposed or
     * the window is shutting down.
     */
    public static void onLicenseChanged() {
        if ((toolBar == null) || toolBar.isDisposed() || appWindow.isShuttingDown())
            return;

        // Rebuilds when either the previous or the current license is the free edition or a trial,
        // or when their editions differ. Two equal paid non-trial editions leave the toolbar as it
        // is.
        if ((license.getEdition() == Edition.FREE) || (AppInfo.getLicense().getEdition() == Edition.FREE) || (license.getEdition() != AppInfo.getLicense().getEdition()) || license.isTrial() || AppInfo.getLicense().isTrial()) {
            rebuildToolBar();
        }
    }

    /**
     * Disposes the ToolItems first and then any child controls still left, such as separator
     * controls.
     */
    public static void clearItems(ToolBar b) {
        ToolItem[] items = b.getItems();
        for (ToolItem ti : items) {
            ti.dispose();
        }

        Control[] controls = b.getChildren();
        for (Control c : controls) {
            c.dispose();   // all non-ToolItem children are disposed
        }
    }

    /**
     * Redraw on the parent is turned off while items are removed and re-added and turned back on
     * before relayout, so intermediate states are not painted.
     */
    private static void rebuildToolBar() {
        toolBar.getParent().setRedraw(false);

        clearItems(toolBar);
        // On Linux, clearing items alone is not used: the toolbar itself is disposed and recreated
        // in the host, then its height is reapplied for the current icon size.
        if (onLinux) {
            toolBar.dispose();
            createToolBar();
            updateHeight(toolBar);
        }

        // Rebuilds the items, then relayouts the parent and the shell, refreshes the sidebar if
        // present and lets the window update its layout.
        populateItems(toolBar);
        toolBar.getParent().setRedraw(true);
        toolBar.getParent().layout(true, true);
        toolBar.getParent().redraw();
        appWindow.getShell().layout(true, true);

        if (appWindow.getSidebar() != null)
            appWindow.getSidebar().refresh();

        appWindow.updateLayout();
    }

    /**
     * Resets license and itemData, then adds the items in fixed groups. addSeparator and addSpacer
     * look at the last item, so a skipped feature never leaves two gaps in a row.
     */
    private static void populateItems(ToolBar b) {
        license = AppInfo.getLicense();
        itemData = new HashMap();

        addConnectItem(b);
        // Older macOS gets a plain separator after the connect item, because addSeparator adds
        // nothing there.
        if (onMac && !onNewerMac)
            new ToolItem(b, SWT.SEPARATOR);

        addSpacer(b);

        addCollectionItem(b);
        addSeparator(b);

        addIntelliShellItem(b);
        addSeparator(b);

        addSqlItem(b);
        addSeparator(b);

        addAggregateItem(b);
        addSeparator(b);

        // The toolbar style decides which single item fills this slot: map-reduce or value search.
        if (toolBarStyle.equals(""))
            addMapReduceItem(b);
        else
            addValueSearchItem(b);

        addSpacer(b);

        addCompareItem(b);
        addSeparator(b);

        addSchemaItem(b);
        addSeparator(b);

        addReschemaItem(b);

        addSpacer(b);

        addTasksItem(b);
        addSeparator(b);

        addExportItem(b);
        addSeparator(b);

        addImportItem(b);
        addSeparator(b);

        addDataMaskingItem(b);
        addSeparator(b);

        addSqlMigrationItem(b);

        // Users, roles and feedback are added only under the same style condition used for
        // map-reduce.
        if (toolBarStyle.equals("")) {
            addSpacer(b);
            addUsersItem(b);
            addSeparator(b);

            addRolesItem(b);
            addSeparator(b);

            addSpacer(b);
            addFeedbackItem(b);
        }

        // Ends with a trial-related item: resume/want-more for the free edition, or
        // go-to-free/disable-trial for an active trial. Other licenses get neither.
        if (license.getEdition() == Edition.FREE) {
            addSeparator(b);
            addResumeTrialItem(b);
        } else if (license.isTrial() && license.getStatus().isActive()) {
            addSeparator(b);
            addGoToFreeItem(b);
        }

    }

    /**
     * Creates an item and sets its label only when labels are shown; the image is set by the
     * caller.
     */
    private static ToolItem addItem(ToolBar bar, int style, String text) {
        ToolItem item = new ToolItem(bar, style);
        if (IconSettings.showLabels) {
            item.setText(text);
        }
        return item;
    }

    /**
     * Same as addItem, but the label goes through setItemText.
     */
    private static ToolItem addPaddedItem(ToolBar bar, int style, String text) {
        ToolItem item = new ToolItem(bar, style);
        if (IconSettings.showLabels) {
            setItemText(item, text);
        }
        return item;
    }

    /**
     * The connect item is always present and is a DROP_DOWN whose adapter receives the toolbar as
     * well as the item. Its entry has no feature.
     */
    private static void addConnectItem(ToolBar b) {
        ToolItem ti = addItem(b, SWT.DROP_DOWN, ToolItemKind.CONNECT.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarConnect));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.CONNECT, null));
        ti.addSelectionListener(new ConnectDropdownAdapter(ti, b));
    }

    /**
     * Feature items follow one pattern: they are skipped when the feature is hidden, use an
     * edition-tag icon when restricted, register an entry for tooltips and are disabled under the
     * style condition when the license lacks the feature.
     */
    private static void addCollectionItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.COLLECTION.getName());
        ti.setImage(getIcon(isFeatureRestricted(Feature.COLLECTION_TAB) ? IconName.GlobalToolBarCollectionEditionTag : IconName.GlobalToolBarCollection));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.COLLECTION, Feature.COLLECTION_TAB));
        ti.addSelectionListener(new CollectionToolbarListener());
        // Here setEnabled runs after setImage, so this item never uses a disabled icon variant.
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.COLLECTION_TAB));
    }

    private static void addIntelliShellItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.INTELLISHELL)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.INTELLISHELL.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarIntelliShell));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.INTELLISHELL, Feature.INTELLISHELL));
        ti.addSelectionListener(new IntelliShellToolbarListener());
    }

    private static void addSqlItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.SQL_QUERY)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.PUSH, ToolItemKind.SQL.getName());
        // setEnabled must run before setImage here, because the icon choice reads getEnabled to
        // pick between the enabled and disabled edition-tag icons.
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.SQL_QUERY));
        ti.setImage(getIcon(isFeatureRestricted(Feature.SQL_QUERY) ? (ti.getEnabled() ? IconName.GlobalToolBarSQLEditionTag : IconName.GlobalToolBarSQLEditionTagDisabled) : IconName.GlobalToolBarSQL));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.SQL, Feature.SQL_QUERY));
        ti.addSelectionListener(new SqlToolbarListener());
    }

    private static void addAggregateItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.AGGREGATE.getName());
        ti.setImage(getIcon(isFeatureRestricted(Feature.AGGREGATION_EDITOR) ? IconName.GlobalToolBarAggregationEditionTag : IconName.GlobalToolBarAggregation));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.AGGREGATE, Feature.AGGREGATION_EDITOR));
        ti.addSelectionListener(new AggregateToolbarListener());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.AGGREGATION_EDITOR));
    }

    private static void addMapReduceItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.MAP_REDUCE)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.MAPREDUCE.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarMapReduce));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.MAPREDUCE, Feature.MAP_REDUCE));
        ti.addSelectionListener(new MapReduceToolbarListener());
    }

    /**
     * The value-search item is enabled according to the feature regardless of the toolbar style.
     */
    private static void addValueSearchItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.VALUE_SEARCH)) {
            return;
        }
        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.VALUE_SEARCH.getName());
        ti.setImage(getIcon(isFeatureRestricted(Feature.VALUE_SEARCH) ? IconName.GlobalToolBarSearchEditionTag : IconName.GlobalToolBarSearch));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.VALUE_SEARCH, Feature.VALUE_SEARCH));
        ti.addSelectionListener(new ValueSearchToolbarListener());
        ti.setEnabled(AppInfo.hasFeature(Feature.VALUE_SEARCH));
    }

    private static void addCompareItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.COMPARE_AND_SYNC)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.PUSH, ToolItemKind.COMPARE.getName());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.COMPARE_AND_SYNC));
        ti.setImage(getIcon(isFeatureRestricted(Feature.COMPARE_AND_SYNC) ? (ti.getEnabled() ? IconName.GlobalToolBarDCSEditionTag : IconName.GlobalToolBarDCSEditionTagDisabled) : IconName.GlobalToolBarDCS));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.COMPARE, Feature.COMPARE_AND_SYNC));
        ti.addSelectionListener(new CompareSelectionAdapter());
    }

    private static void addSchemaItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.SCHEMA_EXPLORER)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.PUSH, ToolItemKind.SCHEMA.getName());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.SCHEMA_EXPLORER));
        ti.setImage(getIcon(isFeatureRestricted(Feature.SCHEMA_EXPLORER) ? (ti.getEnabled() ? IconName.GlobalToolBarSchemaEditionTag : IconName.GlobalToolBarSchemaEditionTagDisabled) : IconName.GlobalToolBarSchema));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.SCHEMA, Feature.SCHEMA_EXPLORER));
        ti.addSelectionListener(new SchemaSelectionAdapter());
    }

    private static void addReschemaItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.RESCHEMA)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.NONE, ToolItemKind.RESCHEMA.getName());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.RESCHEMA));
        ti.setImage(getIcon(isFeatureRestricted(Feature.RESCHEMA) ? (ti.getEnabled() ? IconName.GlobalToolBarReschemaEditionTag : IconName.GlobalToolBarReschemaEditionTagDisabled) : IconName.GlobalToolBarReschema));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.RESCHEMA, Feature.RESCHEMA));
        ti.addSelectionListener(new ReschemaSelectionAdapter());
    }

    private static void addTasksItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.TASKS)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.TASKS.getName());
        ti.setImage(getIcon(isFeatureRestricted(Feature.TASKS) ? IconName.GlobalToolBarTasksEditionTag : IconName.GlobalToolBarTasks));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.TASKS, Feature.TASKS));
        ti.addSelectionListener(new TasksSelectionAdapter());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.TASKS));
    }

    /**
     * Export and import are always added, have no feature check and no feature in their entries.
     */
    private static void addExportItem(ToolBar b) {
        ToolItem ti = addPaddedItem(b, SWT.NONE, ToolItemKind.EXPORT.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarExport));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.EXPORT, null));
        ti.addSelectionListener(new ExportSelectionAdapter());
    }

    private static void addImportItem(ToolBar b) {
        ToolItem ti = addPaddedItem(b, SWT.NONE, ToolItemKind.IMPORT.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarImport));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.IMPORT, null));
        ti.addSelectionListener(new ImportSelectionAdapter());
    }

    private static void addDataMaskingItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.DATA_MASKING)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.DATAMASKING.getName());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.DATA_MASKING));
        ti.setImage(getIcon(isFeatureRestricted(Feature.DATA_MASKING) ? (ti.getEnabled() ? IconName.GlobalToolBarDataMaskingEditionTag : IconName.GlobalToolBarDataMaskingEditionTagDisabled) : IconName.GlobalToolBarDataMasking));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.DATAMASKING, Feature.DATA_MASKING));
        ti.addSelectionListener(new DataMaskingSelectionAdapter());

    }

    private static void addSqlMigrationItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.SQL_MIGRATION)) {
            return;
        }

        ToolItem ti = addItem(b, SWT.DROP_DOWN, ToolItemKind.SQLMIGRATION.getName());
        if (toolBarStyle.equals(""))
            ti.setEnabled(AppInfo.hasFeature(Feature.SQL_MIGRATION));
        ti.setImage(getIcon(isFeatureRestricted(Feature.SQL_MIGRATION) ? (ti.getEnabled() ? IconName.GlobalToolBarSQLMigrationEditionTag : IconName.GlobalToolBarSQLMigrationEditionTagDisabled) : IconName.GlobalToolBarSQLMigration));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.SQLMIGRATION, Feature.SQL_MIGRATION));
        ti.addSelectionListener(new MigrationDropdownAdapter(ti, b));
    }

    private static void addUsersItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.USERS_TAB)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.PUSH, ToolItemKind.USERS.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarUsers));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.USERS, Feature.USERS_TAB));
        ti.addSelectionListener(new UsersSelectionAdapter());
    }

    private static void addRolesItem(ToolBar b) {
        if (!AppInfo.isFeatureVisible(Feature.ROLES_TAB)) {
            return;
        }

        ToolItem ti = addPaddedItem(b, SWT.PUSH, ToolItemKind.ROLES.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarRoles));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.ROLES, Feature.ROLES_TAB));
        ti.addSelectionListener(new RolesSelectionAdapter());
    }

    private static void addFeedbackItem(ToolBar b) {
        ToolItem ti = addItem(b, SWT.PUSH, ToolItemKind.FEEDBACK.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarFeedback));
        itemData.put(ti, new ToolbarEntry(ToolItemKind.FEEDBACK, null));
        ti.addSelectionListener(new FeedbackSelectionAdapter());
    }

    /**
     * Free-edition item: its kind, and so its label and tooltip, is resume-trial when the license
     * manager allows resuming, otherwise want-more. The icon is the same in both cases.
     */
    private static void addResumeTrialItem(ToolBar b) {
        LicenseManager licenseManager = new LicenseManager();

        ToolItemKind tk = licenseManager.canResumeTrial() ? ToolItemKind.RESUME_TRIAL : ToolItemKind.WANT_MORE;
        ToolItem ti = addItem(b, SWT.PUSH, tk.getName());
        ti.setImage(getIcon(IconName.GlobalToolBarResumeTrial));
        itemData.put(ti, new ToolbarEntry(tk, null));
        ti.addSelectionListener(new TrialSelectionAdapter(licenseManager, b));
    }

    private static void addGoToFreeItem(ToolBar b) {
        LicenseManager licenseManager = new LicenseManager();
        License lic = AppInfo.getLicense();

        // An expired trial offers going to the free edition; a running one offers disabling the
        // trial. The kind and icon are chosen from the same check.
        ToolItemKind tk = lic.isExpired() ? ToolItemKind.GO_TO_FREE : ToolItemKind.DISABLE_TRIAL;
        ToolItem ti = addItem(b, SWT.PUSH, tk.getName());
        ti.setImage(getIcon(lic.isExpired() ? IconName.GlobalToolBarGoToFree : IconName.GlobalToolBarDisableTrial));
        itemData.put(ti, new ToolbarEntry(tk, null));
        ti.addSelectionListener(new UpgradeSelectionAdapter(licenseManager));
    }

    /**
     * Adds no separator when the toolbar is empty or its last item is already a separator. Only
     * Windows, Linux without icons and newer macOS get a drawn separator (width 8, 8 and 6); other
     * setups get nothing here.
     */
    private static void addSeparator(ToolBar bar) {
        int count = bar.getItemCount();
        if (count == 0 || (bar.getItem(count - 1).getStyle() & SWT.SEPARATOR) != 0)
            return;

        if (onWindows || (onLinux && IconSettings.isNoIcons()))
            addIconMenu(WidgetUtils.createSeparatorItem(bar, 8, true).getControl());
        else if (onNewerMac)
            addIconMenu(WidgetUtils.createSeparatorItem(bar, 6, false).getControl());
    }

    /**
     * Inserts a wider gap between groups, except at the start of the toolbar. When the last item
     * already has the SEPARATOR style, that item is resized instead of adding another. On Windows,
     * for example, an 8-wide separator from addSeparator becomes 25 wide.
     */
    private static void addSpacer(ToolBar bar) {
        int count = bar.getItemCount();
        if (count == 0)
            return;

        ToolItem item = bar.getItem(count - 1);
        int width = onNewerMac ? 25 : separatorWidth;

        if ((item.getStyle() & SWT.SEPARATOR) == 0)
            addIconMenu(WidgetUtils.createSeparatorItem(bar, width, !onNewerMac).getControl());
        else {
            // the last item is already a separator, so just adjust its width
            if (item.getWidth() != width)
                item.setWidth(width);
        }

    }

    /**
     * Returns null when icons are turned off, so items show only text. Otherwise the image is
     * loaded from the icon's path after a string replacement parameterised with the current icon
     * size.
     */
    public static Image getIcon(IconName name) {
        return IconSettings.isNoIcons() ? null : IconLoader.loadImage(IconLoader.getPath(name).replaceAll("", "".formatted(IconSettings.iconSize.getSize(), IconSettings.iconSize.getSize())));
    }

    /**
     * Attaches the view menu with the hide entry and no extra work after a size change.
     */
    private static void addIconMenu(Control control) {
        attachViewMenu(control, true, () -> {
        });
    }

    /**
     * Builds one context menu per control, with icon-size choices, a label toggle and optionally a
     * hide entry. Each choice updates IconSettings, rebuilds the toolbar and then runs
     * afterSizeChange. A null control is ignored.
     */
    public static void attachViewMenu(Control control, boolean addHideItem, Runnable afterSizeChange) {
        if (control == null)
            return;

        // The menu belongs to the control's shell and is created once, not on every click.
        Menu menu = new Menu(control.getShell());

        MenuItem iLarge = new MenuItem(menu, SWT.CHECK);
        iLarge.setText("Show large icons");
        iLarge.addListener(SWT.Selection, e -> {
            IconSettings.setIconSize(IconSize.LARGE_ICONS);
            rebuildToolBar();
            afterSizeChange.run();
        });

        MenuItem iSmall = new MenuItem(menu, SWT.CHECK);
        iSmall.setText("Show small icons");
        iSmall.addListener(SWT.Selection, e -> {
            IconSettings.setIconSize(IconSize.SMALL_ICONS);
            rebuildToolBar();
            afterSizeChange.run();
        });

        MenuItem iNone = new MenuItem(menu, SWT.CHECK);
        iNone.setText("Don't show icons");
        iNone.addListener(SWT.Selection, e -> {
            IconSettings.setIconSize(IconSize.NO_ICONS);
            rebuildToolBar();
            afterSizeChange.run();
        });

        new MenuItem(menu, SWT.SEPARATOR);

        MenuItem iShow = new MenuItem(menu, SWT.CHECK);
        iShow.setText("Show labels");
        iShow.addListener(SWT.Selection, e -> {
            // The checked state has already flipped when Selection fires, so the new selection is
            // the new setting.
            IconSettings.setLabelsShown(iShow.getSelection());
            rebuildToolBar();
            afterSizeChange.run();
        });

        // The hide entry shows the global toggle accelerator, but its listener calls toggleToolBar
        // directly.
        if (addHideItem) {
            new MenuItem(menu, SWT.SEPARATOR);
            MenuItem iHideToolbar = new AcceleratorMenuItem(menu, SWT.NONE);
            iHideToolbar.setText("Hide global toolbar");
            iHideToolbar.setAccelerator(Action2.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.getFirstAccelerator());
            iHideToolbar.addListener(SWT.Selection, e -> toggleToolBar());
        }

        // On right-click, the check marks are resynced from IconSettings each time, because
        // another menu instance may have changed them.
        control.addListener(SWT.MouseUp, e -> {
            if (e.button == 3) {
                iLarge.setSelection(IconSettings.iconSize == IconSize.LARGE_ICONS);
                iSmall.setSelection(IconSettings.iconSize == IconSize.SMALL_ICONS);
                iNone.setSelection(IconSettings.iconSize == IconSize.NO_ICONS);

                iShow.setSelection(IconSettings.showLabels);
                // Labels cannot be toggled while icons are off, and no-icons is disabled while
                // labels are hidden, so the menu never offers to turn off icons and labels
                // together.
                iShow.setEnabled(!IconSettings.isNoIcons());

                iNone.setEnabled(!IconSettings.isLabelsHidden());

                menu.setVisible(true);
            }
        });

    }

    /**
     * Sets the toolbar parent's height from the current row height.
     */
    public static void updateHeight(ToolBar toolBar) {
        applyHeightHint(toolBar, IconSettings.getRowHeight());
    }

    /**
     * Only a GridData on the parent receives the hint; other layout data is left as it is, but the
     * redraw and relayouts still run.
     */
    private static void applyHeightHint(ToolBar toolBar, int hint) {
        Object ld = toolBar.getParent().getLayoutData();
        if (ld instanceof GridData)
            ((GridData) ld).heightHint = hint;
        toolBar.getParent().redraw();
        appWindow.getShell().layout(true, true);
        appWindow.updateLayout();
    }

    /**
     * Saves the choice first, then applies it. On older macOS the toolbar is emptied when hidden
     * and refilled when shown. The height hint is -1 (the computed size) when visible, otherwise 0
     * scaled pixels on macOS and 5 elsewhere.
     */
    private static void applyVisibility(boolean visible) {
        saveVisibility(visible);

        Rectangle b = appWindow.getShell().getFullScreen() ? null : appWindow.getShell().getBounds();   // remember the window bounds to restore them afterwards

        // On older macOS the toolbar's items are removed while hidden and its native view is
        // swapped with the view of toolBarHost; both are restored when the toolbar is shown again.

        if (!visible && onMac && !onNewerMac)   {
            // Items are cleared before the view swap, while the toolbar still has its own native
            // view.
            clearItems(toolBar);
            hiddenOnMac = true;
            swapView(false);
        } else if (visible && hiddenOnMac)   {
            // The view is restored before populateItems, so new items are created on the toolbar's
            // own view.
            swapView(true);
            populateItems(toolBar);
        }

        toolBar.setVisible(visible);

        if (b != null) {
            appWindow.getShell().setBounds(b);   // restore the window bounds
        }

        applyHeightHint(toolBar, visible ? -1 : WidgetUtils.scale(onMac ? 0 : 5));

        if (appWindow.getSidebar() != null) {
            appWindow.getSidebar().refresh();
        }
    }

    public static boolean isToolBarVisible() {
        if (toolBar == null || toolBar.isDisposed())
            return false;
        return toolBar.isVisible();
    }

    /**
     * Does nothing without a live toolbar. Redraw is suspended only off Windows but resumed on
     * every platform. After hiding, a popup tells the user how to bring the toolbar back.
     */
    public static void toggleToolBar() {
        if (toolBar == null || toolBar.isDisposed()) {
            return;
        }

        if (!onWindows) {
            toolBar.setRedraw(false);
        }
        applyVisibility(!toolBar.isVisible());
        toolBar.setRedraw(true);

        boolean toolBarVisible = toolBar.isVisible();
        if (!toolBarVisible) {
            PopupNotifier.INSTANCE.show(appWindow.getShell(), PopupType.INFO, "The global toolbar has been hidden and can be re-enabled through the View menu, or using the shortcut " + Action2.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR.formatFirstKeyCombination());
        }
    }

    /**
     * Stores the hidden flag, the inverse of visible, so a missing preference reads as visible.
     */
    private static void saveVisibility(boolean visible) {
        AppSettings.getInstance().getPreferences().putBoolean("AppWindow.shell.", !visible);
    }

    /**
     * Also loads icon size and label settings into IconSettings as a side effect; install relies
     * on this happening before any item is built.
     */
    private static boolean loadVisibility() {
        IconSettings.setIconSize(IconSize.fromInt(AppSettings.getInstance().getToolbarIconSize()));
        IconSettings.setLabelsShown(AppSettings.getInstance().isToolbarLabelsShown());

        return !AppSettings.getInstance().getPreferences().getBoolean("AppWindow.shell.", false);
    }

    /**
     * Swaps the view of the currently assigned native toolbar with the view of the SWT toolBarHost
     * (and vice versa) using reflection. The toolbar reference is preserved.
     */
    private static void swapView(boolean forward) {
        // Works only on older macOS with a live toolbar. Failures are swallowed, leaving the view
        // as it was.
        if (toolBar == null || toolBar.isDisposed() || !onMac || onNewerMac)
            return;

        try {
            if (!forward) {
                // The hiding direction keeps the toolbar's own view in savedView and points the
                // toolbar at the host's view. Showing again writes it back once and clears it.
                Field f = Control.class.getDeclaredField("view");
                f.setAccessible(true);
                savedView = f.get(toolBar);
                Object newView = f.get(toolBarHost);
                FieldUtils.writeField(toolBar, "view", newView);
            } else if (savedView != null) {
                FieldUtils.writeField(toolBar, "view", savedView);
                savedView = null;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Any earlier popup is closed first, so only one tooltip exists at a time. Points with no
     * item, or items without an entry, show nothing.
     */
    static void showTooltip(MouseEvent e) {
        hideTooltip();

        ToolItem itemTooltip = toolBar.getItem(new Point(e.x, e.y));
        if (itemTooltip == null)
            return;

        String tooltipText = getTooltipText(itemTooltip);
        if (tooltipText == null)
            return;

        // The popup is placed at the mouse position in display coordinates and is told whether the
        // item is disabled.
        tooltip = new HoverPopup(toolBar.toDisplay(e.x, e.y), toolBar.getShell(), tooltipText, !itemTooltip.isEnabled());
    }

    /**
     * Builds the text from the item's ToolbarEntry. Enabled items get the kind's tooltip; disabled
     * ones also get the minimum edition that enables the entry's feature.
     */
    private static String getTooltipText(ToolItem item) {
        if (itemData.get(item) != null) {
            ToolItemKind toolbarFeature = ((ToolbarEntry)itemData.get(item)).getToolbarFeature();
            Feature appFeature = ((ToolbarEntry)itemData.get(item)).getAppFeature();
            return toolbarFeature.getToolTipText() + (item.isEnabled() ? "" : "." + "\n"  + "\n" + "This tool is available from DataDesk " + appFeature.minimumEnablingEdition().displayString() + ".");
        } else
            return null;
    }

    /**
     * Disposes the current popup if one exists; the field keeps its reference afterwards.
     */
    public static void hideTooltip() {
        if (tooltip != null)
            tooltip.dispose();
    }

    /**
     * True only when toolBarStyle passes the same equality check used for enabling and the license
     * is a trial or lacks the feature. Callers then pick the edition-tag icon.
     */
    private static boolean isFeatureRestricted(Feature f) {
        return ((toolBarStyle.equals("") && (AppInfo.getLicense().isTrial() || (!(AppInfo.hasFeature(f))))));
    }

}
