/*
 * Builds the overview of a migration to SQL tab: the source selector, target connection, script
 * folder and dialect, a toolbar of unit actions, and the checkable unit table. The constructor
 * writes the widgets it makes into the tab's fields for the tab's other methods to use, so the
 * panel must be built before those run. Edits to the folder, the dialect and the checkboxes go
 * into the tab's job and are followed by requestRefresh. Connecting replaces the tab's target
 * session and calls refreshTarget, which brings the combo, target view, folder field and table in
 * line.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ProductLicense;
import jdbc.JdbcSession;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.sqlexport.ExportUnit;

/**
 * The overview of a migration to SQL: source and target, and the table of units.
 */
class OverviewPanel extends Composite {
    private final MigrationToSqlTab tab;
    private final Combo targets;
    /**
     * Saved SQL connections; an index here matches the same index in the targets combo.
     */
    private final List<ConnectionSettings> savedTargets;
    private final Text folder;

    OverviewPanel(MigrationToSqlTab tab, Composite parent, int style) {
        super(parent, style);
        this.tab = tab;
        setLayout(LayoutBuilder.create().build());
        Composite settings = new Composite(this, SWT.NONE);
        settings.setLayout(LayoutBuilder.fillDefaults().columns(4).build());
        settings.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The tab keeps this settings composite as its content pane.
        tab.contentPane = settings;

        new Label(settings, SWT.NONE).setText("Source:");
        // Picking a source stores its id in the job and reloads the tab.
        tab.sourceSelector = new SourceSelector(settings, c -> {
            tab.job.setSourceConnectionId(c.getId());
            tab.reload();
        });
        tab.sourceSelector.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(3, 1).build());

        new Label(settings, SWT.NONE).setText("Target:");
        // This view, stored as sourceView, shows the target connection's settings; refreshTarget
        // fills it or clears it.
        tab.sourceView = new SourceView(settings);
        tab.sourceView.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        savedTargets = ProductLicense.getInstance().getConnectionStore().loadConnections().stream()
                .filter(c -> c instanceof ConnectionSettings).map(ConnectionSettings.class::cast).collect(Collectors.toList());
        targets = new Combo(settings, SWT.READ_ONLY);
        savedTargets.forEach(c -> targets.add(c.getName()));
        Composite buttons = new Composite(settings, SWT.NONE);
        buttons.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        button(buttons, "Connect", e -> connect());
        button(buttons, "Disconnect", e -> tab.closeTargetConnection(true));

        new Label(settings, SWT.NONE).setText("Script folder:");
        folder = new Text(settings, SWT.BORDER);
        folder.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        folder.setText(tab.job.getDirectory() == null ? "" : tab.job.getDirectory());
        // Each change stores the folder text in the job, even when blank, and asks for a refresh.
        folder.addListener(SWT.Modify, e -> {
            tab.job.setDirectory(folder.getText());
            tab.requestRefresh();
        });
        button(settings, "Browse...", e -> {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            dialog.setFilterPath(folder.getText());
            String chosen = dialog.open();
            // A cancelled directory dialog returns null and leaves the folder as it was.
            if (chosen != null) folder.setText(chosen);
        });
        Combo dialect = new Combo(settings, SWT.READ_ONLY);
        List<SqlFormat> formats = SqlFormat.availableMigrationExportFormats();
        formats.forEach(f -> dialect.add(f.getDisplayName()));
        // indexOf is -1 for a format that is not offered, and SWT then selects nothing.
        dialect.select(formats.indexOf(tab.job.getFormat()));
        dialect.setToolTipText("The SQL dialect of the script files");
        dialect.addListener(SWT.Selection, e -> {
            tab.job.setFormat(formats.get(dialect.getSelectionIndex()));
            tab.requestRefresh();
        });

        ToolBar toolBar = WidgetFactory.TOOLBAR.create(this);
        toolItem(toolBar, "Add units", IconName.Add, tab::addUnitsFromSource);
        toolItem(toolBar, "Open units", IconName.Edit, tab::openSelectedUnits);
        toolItem(toolBar, "Target table...", IconName.Edit, () -> tab.getSelectedUnits().forEach(tab::renameUnit));
        toolItem(toolBar, "Target file...", IconName.FilePicker, () -> tab.getSelectedUnits().forEach(tab::chooseTargetFile));
        toolItem(toolBar, "Remove units", IconName.Delete, () -> {
            // Does nothing when no unit is selected.
            if (!tab.getSelectedUnits().isEmpty()) tab.deleteSelectedUnits();
        });

        tab.unitTable = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        tab.unitTable.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        tab.unitTable.getTable().setHeaderVisible(true);
        tab.unitTable.setContentProvider(ArrayContentProvider.getInstance());
        column("Source", 200, ExportUnit::toString);
        column("Target table", 160, ExportUnit::getName);
        // The file column is blank whenever shouldConnectTarget is true.
        column("Target file", 200, u -> tab.job.shouldConnectTarget() ? "" : u.getFileName());
        column("Status", 300, OverviewMapper::statusOf);
        // Check marks are read from each unit's selected flag, so every refresh redraws them from
        // the units.
        tab.unitTable.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                return ((ExportUnit) element).isSelected();
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        // A user's check updates the unit's flag directly, then requests a refresh.
        tab.unitTable.addCheckStateListener(e -> {
            ((ExportUnit) e.getElement()).setSelected(e.getChecked());
            tab.requestRefresh();
        });
        tab.unitTable.addDoubleClickListener(e -> tab.openSelectedUnits());
        // The job's unit list itself is the table input.
        tab.unitTable.setInput(tab.job.getUnits());
        refreshTarget();
    }

    private void connect() {
        // Nothing happens until a saved connection is chosen in the combo.
        if (targets.getSelectionIndex() < 0) return;
        ConnectionSettings target = savedTargets.get(targets.getSelectionIndex());
        // The session arrives in a callback: the old target is closed first, then the new one is
        // set and shown.
        AppWindow.getInstance().openSqlConnection(target.getId(),
                session -> WidgetUtils.runIfAlive(this, () -> {
                    tab.closeTargetConnection(false);
                    tab.setTargetConnection((JdbcSession) session);
                    tab.requestRefresh();
                    refreshTarget();
                }),
                error -> WidgetUtils.runIfAlive(this, () -> MessageDialogs.showError(getShell(), "Connecting to SQL",
                        "Failed to connect to " + target.getName() + (error == null ? "" : ": " + ((Throwable) error).getMessage()))));
    }

    /** Shows the current target: its connection, or the script folder. */
    void refreshTarget() {
        boolean connected = tab.targetConnection != null;
        ConnectionSettings target = connected ? tab.targetConnection.getSettings() : null;
        // indexOf depends on ConnectionSettings equality; a target not in the saved list gives -1,
        // which leaves the combo empty.
        targets.select(target == null ? -1 : savedTargets.indexOf(target));
        if (target == null) tab.sourceView.clear();
        else tab.sourceView.setSettings(target);
        // The folder is editable only while no target session is open.
        folder.setEnabled(!connected);
        // Refreshing the table redraws the file column, whose text depends on the target.
        tab.unitTable.refresh();
        // Lays the panel out again because the target view's content may change size.
        layout(true, true);
    }

    private void column(String title, int width, Function<ExportUnit, String> text) {
        TableViewerColumn column = new TableViewerColumn(tab.unitTable, SWT.NONE);
        column.getColumn().setText(title);
        // Widths are scaled for the display.
        column.getColumn().setWidth(WidgetUtils.scale(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((ExportUnit) element);
            }
        });
    }

    private static void button(Composite parent, String text, org.eclipse.swt.widgets.Listener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, listener);
    }

    private static void toolItem(ToolBar toolBar, String text, IconName icon, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, e -> action.run());
    }
}
