/*
 * Builds and runs an export task editor tab: an overview tree lists the task's export units, and
 * each unit can be opened in its own tab with an ExportFormatPanel. The units list is the single
 * model shared by the tree viewer, the unit tabs, the validators and the ExportJob, which receives
 * the units only when a task is built, run or restored. The TaskEditor header drives save and run
 * through callbacks to this class: validators, confirmations, license checks and the run itself.
 * The dirty and loading flags decide whether edits mark the tab as modified. State is saved to and
 * rebuilt from a ShortcutEditDialog map, including open unit tabs and the selected tab.
 */
package t3.utils.export.gui.incremental;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

import t3.common.license.trial.TrialLicense;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TaskTabRegistry;
import app.schedule.ColumnScanner;
import t3.schedule.Task;
import app.schedule.TaskRepository;
import t3.schedule.editor.AccountLicense;
import t3.schedule.model.ItemType;
import t3.schedule.editor.LicenseType;
import t3.schedule.editor.TaskEditor;
import t3.schedule.editor.TaskEditorBuilder;
import t3.schedule.editor.TaskHost;
import t3.schedule.editor.TaskSaveAsDialog;
import t3.schedule.ui.ToolBarItem;
import t3.schedule.ui.ToolBarPanel;
import t3.schedule.ui.UsersSelectionListener;
import t3.utils.AppInfo;
import t3.utils.Dirtyable;
import t3.utils.Edition;
import t3.utils.Feature;
import t3.utils.HelpLinks;
import t3.utils.PageResult;
import t3.utils.TextUtils2;
import t3.utils.ToolBarHost;
import t3.utils.opentree.DataSourceNode;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.ao.tabs.TabManager;
import t3.utils.export.ClipboardLocation;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.ExportSettings;
import t3.utils.export.FileLocation;
import t3.utils.export.gui.incremental.columns.FormatLabelProvider;
import t3.utils.export.gui.incremental.columns.SourceLabelProvider;
import t3.utils.export.gui.incremental.columns.SourceTypeLabelProvider;
import t3.utils.export.gui.incremental.columns.TargetLabelProvider;
import t3.utils.export.gui.incremental.columns.UnitNumberLabelProvider;
import t3.utils.export.formatui.ExportFormatPanel;
import t3.utils.export.formatui.ExportPanelFactory;
import t3.utils.export.gui.wizard.MultiSourceSelection;
import t3.utils.export.gui.wizard.NewUnitSelection;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.incremental.ResumePointElement;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.InMemorySource;
import t3.utils.export.source.PyloSource;
import t3.utils.export.source.SourceFactory;
import t3.utils.export.source.StaticSource;
import t3.utils.export.source.TreeNodeSource;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.export.unit.ExportUnit;
import t3.utils.export.unit.ExportUnitFactory;
import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.gui.TrialDialogs;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.jobs.export.ExportJobRunner;
import t3.utils.jobs.export.ExportRunListener;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistedState;

/**
 * Tab content for one export task. The protected constructors build the widgets but do not call
 * initialize(); the two static factories run construction and then initialize() in that order.
 */
public class ResultsPanel
extends TabContent
implements TaskHost, ToolBarHost, PageResult, Dirtyable, ToolBarMouseTracker {

    /**
     * Tab folder whose index 0 is always the "Export overview" tab, because that tab is added
     * first in buildUi; every other tab belongs to one unit.
     */
    private BaseTabFolder      tabFolder;
    private ToolBarPanel toolbar;

    /**
     * These labels both caption the toolbar items and serve as the keys that getEditItem,
     * getRemoveItem and getDuplicateItem pass to toolbar.getItem, so a label and its lookup must
     * stay identical.
     */
    private final String ADD_UNIT_LABEL = "Add unit";
    private final String EDIT_UNIT_LABEL = "Edit unit";
    private final String REMOVE_UNIT_LABEL = "Remove unit";
    private final String DUPLICATE_UNIT_LABEL = "Duplicate unit";


    /**
     * Task header editor, created in buildUi before the toolbar because the toolbar is created
     * with it; it owns save, run and validation through the callbacks wired there.
     */
    private TaskEditor taskHeader;
    /**
     * Ordered model of the task's units. Each item's number is its 1-based position, which
     * removeUnits restores after deletions. The same list is the tree viewer's input, so changes
     * show after a refresh.
     */
    private final List<ExportUnitItem> units = new ArrayList<>();
    TreeViewer unitViewer;
    final private TabHolder              tabHolder;
    
    /**
     * True once a user edit has happened since the last load or save; markDirty sets it and
     * appends "*" to the tab title only on the transition from false to true.
     */
    private boolean dirty   = false;
    /**
     * While true, markDirty leaves the dirty flag alone, so bulk loading, restoring and cloning do
     * not flag the task as edited. It starts true and each constructor or loader clears it when
     * done.
     */
    private boolean loading = true;
    /**
     * Live job holding the global export options; its unit list is replaced from the units model
     * before builds and runs, and it is replaced entirely by loadTask.
     */
    private ExportJob exportJob;

    private static final String TAB_ID = "ExportTab";

    /**
     * Opens an empty export tab with no task attached.
     */
    public static ResultsPanel create(Composite container, DTabItem tabItem) {
        ResultsPanel newInstance = new ResultsPanel(container, tabItem, null);
        newInstance.initialize();
        return newInstance;
    }

    /**
     * Opens an export tab for an existing task; the header gets the task's id, name and group id.
     */
    public static ResultsPanel createForTask(Composite container, DTabItem tabItem, Task task) {
        ResultsPanel newInstance = new ResultsPanel(container, tabItem, task);
        newInstance.initialize();
        return newInstance;
    }

    /**
     * Rebuilds a tab from persisted state. The chained constructor builds the UI for the task
     * found by the stored id and name, then this body restores the job and units.
     */
    protected ResultsPanel(ShortcutEditDialog persisted, ParamMap params) {
        this((Composite) params.get("parent"),
                (DTabItem)params.get("tabItem"),
                (Task) TaskRepository.getInstance().findTask((UUID)persisted.get("taskId"),
                                                       (String)persisted.get("taskName")));

        // The chained constructor ends with loading false, so it is set true again to keep restore
        // steps from marking the task dirty.
        loading = true;
        ExportOptions exportOptions;
        UUID exportJobId;
        // Version 1 state has no stored options map or job id, so the options come from the two
        // old default-path keys and the job gets a fresh random id; later versions store both
        // directly.
        if(persisted.getVersion() == 1) {
            exportOptions = new ExportOptions();
            exportOptions.setDefaultPath((String)persisted.get("defaultPath"));
            exportOptions.setDefaultFilePlaceholder((String)persisted.get("defaultFilePlaceholder"));
            exportJobId = UUID.randomUUID();
        } else {
            exportOptions = ExportOptions.fromMap((Map)persisted.get("globalExportOptions"));
            exportJobId = (UUID)persisted.get("exportJobId");
        }

        exportJob = new ExportJob(exportJobId, exportOptions);

        // Registers the tab with the registry under a task built from the header's current name,
        // before the units are restored.
        TaskTabRegistry.getInstance().register(this, buildTask(taskHeader.getTaskName(), false));
        restoreState(persisted);
        scheduleRun(this::warnMissingConnections);
        // The stored unsaved-changes flag is applied after restoreState, so it, and not the
        // restore steps, decides whether the tab starts dirty.
        dirty = (Boolean)persisted.get("unsavedChanges");
        loading = false;
    }

    /**
     * Builds the widget tree. The move callback points the header at the shell of the folder a tab
     * is moved into, so its dialogs keep opening on the right window.
     */
    protected ResultsPanel(Composite container, DTabItem tabItem, Task task) {
        super(container, SWT.NONE);
        tabHolder = new TabHolder(tabItem);
        tabItem.addMoveCallback((old, newTab) -> taskHeader.setShell(newTab.getTabFolder().getShell()));

        // Placeholder job with default options and no units; a restore or loadTask replaces it.
        exportJob = new ExportJob(new ExportOptions(), Collections.emptyList());
        buildUi(task);
        loading = false;
    }


    /**
     * Returning false keeps the tab from being duplicated as a whole; units are duplicated one by
     * one instead.
     */
    @Override
    public boolean allowsDuplicate() {
        return false;
    }

    /**
     * Lists, per unit, which saved connections the connection manager no longer has. A source
     * connection is checked for every unit and a target connection only for collection targets.
     * For example, unit #2 missing only its source adds "Unit #2", a tab, "Source connection" and
     * a blank line.
     */
    private void warnMissingConnections() {
        boolean warn = false;
        StringBuilder info = new StringBuilder();

        info.append("The following connections are no longer saved in the connection manager:\n\n");
        for(ExportUnitItem unitItem : units) {
            ExportUnit unit = unitItem.getUnit();
            StringBuilder currentUnitInfo = new StringBuilder();

            if(!ConnectionManager.getInstance().hasConnection(unit.getSource().getConnectionId())) {
                currentUnitInfo.append("\tSource connection\n");
            }
            if(unit.getTarget().isCollection() && !ConnectionManager.getInstance().hasConnection(unit.getTarget().getCollection().getConnectionId())) {
                currentUnitInfo.append("\tTarget connection\n");
            }

            // Only units with at least one missing connection add lines, and only they set warn.
            if(currentUnitInfo.length() > 0) {
                info.append("Unit #" + unitItem.getNumber() + "\n");
                info.append(currentUnitInfo);
                info.append("\n");
                warn = true;
            }
        }
        info.append("Functionality will be limited until working connections are provided.");
        // No dialog is shown when every connection resolves; otherwise it is shown asynchronously,
        // after the current UI work finishes.
        if(warn) {
            WidgetUtils.asyncExec(
                    () -> MessageDialogs.showInfo(getShell(), "Failed to find connections", info.toString())
            );
        }
    }


    /**
     * Lays out the toolbar above the tab folder and wires every header callback. A null task gives
     * null id, name and group id, so the header starts as a new unsaved task.
     */
    private void buildUi(@Nullable Task task) {
        setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        setLayout(LayoutBuilder.create().spacing(0, 5).build());
        final UUID taskId = task != null ? task.getId() : null;
        final String taskName = task != null ? task.getName() : null;
        final UUID groupId = task != null ? task.getGroupId() : null;

        taskHeader = new TaskEditorBuilder()
                .taskId(taskId)
                .taskName(taskName)
                .groupId(groupId)
                .type(ItemType.EXPORT)
                .connectionValidator(this::validateConnections)
                .validator(this::validateBeforeSave)
                .shell(getShell())
                .taskFactory(this::buildTask)
                .onSaved(savedTask -> {
                    // After a save the tab title becomes the saved name, which also drops any "*"
                    // that markDirty appended, and the registry maps this tab to the saved task.
                    DTabItem tabItem = tabHolder.getTab();
                    if (tabItem != null && !tabItem.isDisposed()) {
                        tabItem.setText(savedTask.getName());
                    }
                    dirty = false;
                    markModified();
                    TaskTabRegistry.getInstance().register(this, savedTask);
                })
                .onRun(() -> {
                    // Only units whose source is not stale are run; stale ones were already
                    // reported by confirmStaleSources in beforeRun.
                    List<ExportUnitItem> selectedUnits = this.units.stream()
                            .filter(volatileItem -> !volatileItem.getUnit().getSource().isStale())
                            .collect(Collectors.toList());

                    List<ExportUnit> exportedUnits = selectedUnits.stream()
                            .map(ExportUnitItem::getUnit)
                            .collect(Collectors.toList());

                    // The job receives the runnable units before checkFeatureLicenses asks it for
                    // its required features, and a failed feature check stops the run before any
                    // scan or execution.
                    exportJob.setUnits(exportedUnits);

                    if (!checkFeatureLicenses()) {
                        return;
                    }
                    ColumnScanner.scanColumns(getShell(), exportedUnits);

                    AppWindow appWindow = AppWindow.getInstance();
                    // The runner takes a supplier for the shell instead of a fixed shell, so it
                    // always reads the folder's current shell when it needs one.
                    new ExportJobRunner(
                            appWindow.getTaskRunner(),
                            ConnectionManager.getInstance(),
                            tabFolder::getShell
                    ).run(exportJob, new ExportRunListener(), false);
                    appWindow.refreshViews();

                    // After the run, each executed Pylo source is flagged as executed, and any
                    // open unit panel is refreshed so it shows the post-run state.
                    selectedUnits.forEach(unitItem -> {
                        if (unitItem.getUnit().getSource() instanceof PyloSource) {
                            PyloSource pyloSource = (PyloSource) unitItem.getUnit().getSource();
                            pyloSource.setExecuted(true);
                        }
                        CTabItem tabItem = unitItem.getTabItem();
                        if (tabItem != null) {
                            ExportFormatPanel panel = (ExportFormatPanel) tabItem.getControl();
                            panel.refreshAfterRun();
                        }
                    });

                    unitViewer.refresh();
                })
                .beforeSave(() -> confirmUnsaveableSources() && confirmInvalidTargets())
                .beforeRun(() -> {
                    if (!confirmStaleSources()) {
                        return false;
                    }

                    return checkJobExecutionLicense();
                })
                .dirtyCheck(() -> dirty)
                .tabHolder(tabHolder)
                .closeHandler(this::tryClose)
                .build();

        List<ToolBarItem> items = new ArrayList<>();
        // Opens the global options dialog. If the target folder or file name for new units
        // changed, the user is asked whether existing units should take the new target too.
        items.add(new ToolBarItem("General export settings", IconLoader.load(IconName.CogWheel), event -> {
            ExportOptions globalOpt = exportJob.getOptions();
            String oldFolder = globalOpt.getTargetFolder();
            String oldFileName = globalOpt.getFileName();
            ExportOptionsDialog dialog = new ExportOptionsDialog(getShell(), globalOpt, units.stream().anyMatch(volatileItem -> volatileItem.getUnit().isIncremental()));
            if(dialog.open() == Window.OK) {
                ExportOptions newOptions = dialog.getOptions();
                boolean overwriteTarget = false;
                boolean pathChanged = !oldFolder.equals(newOptions.getTargetFolder());
                boolean nameChanged = !oldFileName.equals(newOptions.getFileName());

                // For example, a changed folder with the same file name gives the message "The
                // target folder for new export units has been changed."
                if(pathChanged || nameChanged) { // check if update needed
                    String categoryText = pathChanged && nameChanged ? "target folder and the file name" :
                            pathChanged ? "target folder" : "file name";
                    String verb = pathChanged && nameChanged ? "have" : "has";

                    String message = String.format("The %s for new export units %s been changed.\n" +
                            "Would you like to overwrite the target of existing export units?", categoryText, verb);
                    overwriteTarget = MessageDialogs.confirm(getShell(), "Export options", message);
                }

                exportJob.setOptions(newOptions);

                // Every unit gets the new options. Overwriting applies only to non-collection
                // targets. A unit that targeted the clipboard keeps the clipboard; the others get
                // the newly built file path.
                for(ExportUnitItem unit : units) {
                    boolean modified = false;
                    if(overwriteTarget && !unit.getUnit().getTarget().isCollection()) {
                        ExportUnit exportUnit = unit.getUnit();
                        boolean isClipboard = exportUnit.getTarget().getLocation() instanceof ClipboardLocation;
                        exportUnit.setTarget((ExportTarget) null);
                        String result = ExportPaths.buildPath(newOptions.getTargetFolder(), exportUnit, newOptions.pathOptions, newOptions.getFileName());
                        Path outFile = Paths.get(String.join(File.separator, ExportPaths.split(result, newOptions.pathOptions)));
                        if(isClipboard) {
                            exportUnit.setTarget(new ExportTarget(ClipboardLocation.forDisplay(getDisplay())));
                        } else {
                            exportUnit.setTarget(new ExportTarget(FileLocation.fromPath(outFile)));
                        }
                        modified = true;
                    }
                    // An open unit tab receives the new options through its panel, which reloads
                    // the target only when it was rewritten; a unit without a tab gets the new
                    // unit defaults applied directly.
                    CTabItem tabItem = unit.getTabItem();
                    if(tabItem != null) {
                        ExportFormatPanel panel = (ExportFormatPanel) tabItem.getControl();
                        if(modified) {
                            panel.reloadTarget();
                        }
                        panel.setFormatOptions(newOptions.formatOptions);
                        panel.refreshOptions();
                        panel.getUnit().getMaskingSettings().notifyListeners();
                    } else {
                        unit.getUnit().applyDefaults(newOptions.unitDefaults);
                    }
                }
                refreshUnits();
                markDirty();
            }
        }));
        items.add(new ToolBarItem());
        // A new unit is added only when the wizard finishes with OK, using the source and format
        // chosen in it.
        items.add(new ToolBarItem(ADD_UNIT_LABEL,
                                  IconLoader.load(IconName.Add),
                                  event -> {
                                      NewUnitSelection wizard = new NewUnitSelection();
                                      WizardDialog dialog = new WizardDialog(getShell(), wizard);
                                      if(dialog.open() == Window.OK) {
                                          addUnit(wizard.getSource(), wizard.getFormat());
                                          markDirty();
                                      }
                                  }));
        items.add(new ToolBarItem(EDIT_UNIT_LABEL, IconLoader.load(IconName.Edit), event -> editSelectedUnits()));
        // On the overview tab every selected tree unit is duplicated; on a unit tab only that
        // tab's unit is cloned.
        items.add(new ToolBarItem(DUPLICATE_UNIT_LABEL,
                                  IconLoader.load(IconName.Duplicate),
                                  event -> {
                                      if(isGeneralSelected()) {
                                          duplicateSelectedUnits();
                                      } else {
                                          cloneUnit(getSelectedUnit());
                                      }
                                      markDirty();
                                  }));
        // On the overview tab the selected tree units are removed; on a unit tab only that tab's
        // unit is removed. Both paths ask for confirmation first.
        items.add(new ToolBarItem(REMOVE_UNIT_LABEL,
                                  IconLoader.load(IconName.Delete),
                                  event -> {
                                      if (isGeneralSelected()) {
                                          removeSelectedUnits();
                                      } else {
                                          removeCurrentUnit();
                                      }
                                  }));

        Composite tbPanel = new Composite(this, SWT.NONE);
        tbPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        tbPanel.setLayout(LayoutBuilder.create().margins(8, 5).build());
        toolbar = new UsersSelectionListener()
                .items(items)
                .withDefaults()
                .create(tbPanel, SWT.NONE, taskHeader);
        toolbar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // After a toolbar layout change the whole panel is laid out again and the item states are
        // refreshed, unless the panel is already disposed.
        toolbar.onLayoutChanged(() -> {
            if (!isDisposed()) {
                layout(true, true);
                updateToolbarState();
            }
        });
        // The overview tab starts with an empty tree selection, so the selection-based items start
        // disabled.
        getEditItem().setEnabled(false);
        getRemoveItem().setEnabled(false);
        getDuplicateItem().setEnabled(false);

        Composite myComposite = new Composite(this, SWT.NONE);
        myComposite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        myComposite.setLayout(LayoutBuilder.create().margins(8, 8, 0, 8).build());

        tabFolder = WidgetUtils.createTabFolder(myComposite);
        tabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        tabFolder.addSelectionListener(new TabSelectionListener(this));
        tabFolder.addTab("Export overview", createOverviewTab(tabFolder));

        tabFolder.addFocusListener(new TabFocusListener(this));
    }

    /**
     * Only the selected tab's control that implements ToolBarHost gets asked to update its
     * toolbar; other controls are left alone.
     */
    final void refreshActiveTab() {
        Control currentTab = tabFolder.getSelection().getControl();
        if(currentTab instanceof ToolBarHost) {
            ((ToolBarHost)currentTab).updateToolBar();
        }
    }


    /**
     * Checks each feature the job requires and stops at the first one AppInfo rejects, so one run
     * attempt shows at most one license prompt.
     */
    public boolean checkFeatureLicenses() {
        for(Feature feature: (Set<Feature>) exportJob.getRequiredFeatures()) {
            if(!AppInfo.checkFeature(getShell(), feature)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the units that are not stale and checks that count against the job execution limit
     * for the account license.
     */
    private Boolean checkJobExecutionLicense() {
        int unitCount = (int)units.stream().map(ExportUnitItem::getUnit).filter(u -> !u.isStale()).count();
        return AccountLicense.checkJobLimit(getShell(), unitCount, LicenseType.JOB_EXECUTION);
    }

    /**
     * Returns true when there are no stale sources. Otherwise it lists each stale unit with its
     * source description and returns true only if the user picks OK, the button at index 0.
     */
    private boolean confirmStaleSources() {
        List<ExportUnitItem> staleUnits = units.stream().filter(x -> x.getUnit().getSource().isStale()).collect(Collectors.toList());
        if (!staleUnits.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("The following export units have stale export sources:\n\n");
            for (ExportUnitItem staleUnit : staleUnits) {
                sb.append("- Unit #")
                        .append(staleUnit.getNumber())
                        .append(": ")
                        .append(staleUnit.getUnit().getSource().getDescription())
                        .append("\n\n");
            }
            sb.append("These export units cannot be run and will be ignored.\n\n");
            sb.append("Do you want to continue?");
            return MessageDialogs.openNotice(getShell(), "Run export task", sb.toString(), 4, "ExportTab::executeDialog",
                    new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1) == 0;
        }
        return true;
    }

    /**
     * Gathers one "- Unit #n: description" entry per unit whose source kind cannot be saved, and
     * returns no text when no unit qualifies.
     */
    private String collectUnsaveableSources() {
        List<ExportUnitItem> notSaveableUnits = new ArrayList<>();
        for (ExportUnitItem unit : units) {
            if (unit.getUnit().getSource().getKind().isNotSaveable()) {
                notSaveableUnits.add(unit);
            }
        }

        if (!notSaveableUnits.isEmpty()) {
            return notSaveableUnits.stream()
                    .map(x -> "- Unit #" + x.getNumber() + ": " + x.getUnit().getSource().getDescription() + "\n\n")
                    .collect(Collectors.joining());
        }
        return "";
    }

    /**
     * Asks the user before saving units whose sources cannot be saved; they are still saved but
     * cannot run. Returns true when there is nothing to confirm or the user picks OK.
     */
    private Boolean confirmUnsaveableSources() {
        String unsaveableSources = collectUnsaveableSources();
        if(!unsaveableSources.isEmpty()) {
            String message = "The following export units have export sources that cannot be saved.\n\n" + unsaveableSources +
                    "These export units will be saved, but it will not be possible to run them until you change the source.\n\n" +
                    "Do you want to continue?";
            return MessageDialogs.openNotice(getShell(), "Save export task", message, 4, "ExportTab::executeDialog",
                    new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1) == 0;
        }
        return true;
    }

    /**
     * Lists each unit whose target fails hasValidTarget and asks before saving them; OK, at index
     * 0, means continue.
     */
    private Boolean confirmInvalidTargets() {
        List<String> messages = new ArrayList<>();
        for (ExportUnitItem exportUnitItem: units) {
            if (!exportUnitItem.getUnit().hasValidTarget())
                messages.add("The target path of export unit #" +
                        exportUnitItem.getNumber() + " is invalid.");
        }
        if(!messages.isEmpty()) {
            String message = "The following export units have target that cannot be saved.\n\n" +
                    messages.stream().collect(Collectors.joining("\n")) + "\n" +
                    "These export units will be saved, but it will not be possible to run them until you change the target.\n\n" +
                    "Do you want to continue?";

            return MessageDialogs.openNotice(getShell(), "Save export task", message, 4, "ExportTab::executeDialog",
                    new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1) == 0;
        }
        return true;
    }

    public ToolItem getRemoveItem() {
        return toolbar.getItem(REMOVE_UNIT_LABEL);
    }

    public ToolItem getEditItem() {
        return toolbar.getItem(EDIT_UNIT_LABEL);
    }

    public ToolItem getDuplicateItem() {
        return toolbar.getItem(DUPLICATE_UNIT_LABEL);
    }

    /**
     * On the overview tab the item states follow the tree selection, and Duplicate also needs
     * every selected unit to be saveable. On a unit tab, Edit is off, Remove is on, and Duplicate
     * depends on that unit's source.
     */
    final void updateToolbarState() {
        if (isGeneralSelected()) {
            IStructuredSelection selection = unitViewer.getStructuredSelection();
            getEditItem().setEnabled(!selection.isEmpty());
            getRemoveItem().setEnabled(!selection.isEmpty());
            getDuplicateItem().setEnabled(!selection.isEmpty() && allSelectedSaveable());
        } else {
            getEditItem().setEnabled(false);
            getRemoveItem().setEnabled(true);
            getDuplicateItem().setEnabled(!getSelectedUnit().getSource().getKind().isNotSaveable());
        }
    }

    final boolean allSelectedSaveable() {
        return getSelectedUnits().stream().noneMatch(x -> x.getUnit().getSource().getKind().isNotSaveable());
    }

    /**
     * Validation stops at the first of three blocking checks (no units, a lost connection, all
     * units stale) and returns only that message. Otherwise it collects one message per invalid
     * source or target across all units.
     */
    private List validateBeforeSave() {
        List validationMessages = new ArrayList();

        if (units.isEmpty()) {
            return Collections.singletonList("You need to configure at least one export unit.");
        }

        // Any connection broken?
        if (units.stream().anyMatch(x -> {
            // A source counts as resolved if its kind cannot be saved, if it is one of the three
            // connectionless source types, or if its connection is still found. A collection
            // target must then also have its connection found.
            ConnectionManager cm = ConnectionManager.getInstance();
            ExportSource source = x.getUnit().getSource();
            if (source.getKind().isNotSaveable() || source instanceof PyloSource || source instanceof InMemorySource
                    || source instanceof StaticSource || cm.find(source.getConnectionId()) != null) {
                ExportTarget target = x.getUnit().getTarget();
                if (target.isCollection()) {
                    return ConnectionManager.getInstance().find(target.getCollection().getConnectionId()) == null;
                }
                return false;
            }

            return true;
        })) {
            return Collections.singletonList("One or more connections used by this Export operation is no longer saved in the Connection Manager.");
        }

        if (units.stream().allMatch(ExportUnitItem::isStale)) {
            return Collections.singletonList("All your export units are stale. You need to configure at least one valid export unit.");
        }

        for(ExportUnitItem unit : units) {
            if(!unit.getUnit().hasValidSource()) {
                validationMessages.add("The source of export unit #"
                        + unit.getNumber() + " is invalid.");
            }
            if(!isTargetValid(unit)) {
                validationMessages.add("The target path of export unit #"
                        + unit.getNumber() + " is invalid.");
            }
        }

        return validationMessages;
    }

    /**
     * A clipboard target is accepted whatever hasValidTarget reports.
     */
    private boolean isTargetValid(ExportUnitItem unit) {
        return unit.getUnit().getTarget().getLocation() instanceof ClipboardLocation || unit.getUnit().hasValidTarget();
    }

    /**
     * Same empty check as save validation, but only source connections are checked; targets are
     * not considered here.
     */
    private List validateConnections() {
        if (units.isEmpty()) {
            return Collections.singletonList("You need to configure at least one export unit.");
        }

        // Any connection broken?
        if (units.stream().anyMatch(x -> {
            ConnectionManager cm = ConnectionManager.getInstance();
            ExportUnit unit = x.getUnit();
            ExportSource source = unit.getSource();
            if (source.getKind().isNotSaveable() ||
                    source instanceof PyloSource ||
                    source instanceof InMemorySource ||
                    source instanceof StaticSource) {
                return false;
            }
            return cm.find(source.getConnectionId()) == null;
        })) {
            return Collections.singletonList("One or more source connections set for this Export operation is " +
                    "no longer saved in the Connection Manager.");
        }

        return Collections.emptyList();
    }

    /**
     * The "*" suffix is added once, on the first transition to dirty. markModified is called on
     * every call, even while loading.
     */
    private void markDirty() {
        if (!dirty && !loading) {
            dirty = true;
            DTabItem tab = tabHolder.getTab();
            if (tab != null && !tab.isDisposed()) {
                tab.setText(tab.getText() + "*");
            }
        }
        markModified();
    }

    /**
     * Builds the task from the current units. A save-as first regenerates the job id so the new
     * task does not share the old job id. The task is given exportJob.copy(), not the live job.
     */
    private Task buildTask(String newTaskName, boolean saveAsOperation) {
        exportJob.setUnits(collectExportUnits());
        if(saveAsOperation) {
            exportJob.regenerateId();
        }
        return Task.create(newTaskName, exportJob.copy());
    }

    /**
     * True when the overview tab, always at index 0, is the selected tab.
     */
    private boolean isGeneralSelected() {
        return tabFolder.indexOf(tabFolder.getSelection()) == 0;
    }

    private List collectExportUnits() {
        List<ExportUnit> units = new ArrayList<>();
        for (ExportUnitItem unit : this.units) {
            units.add(unit.getUnit());
        }
        return units;
    }

    /**
     * Finds the unit whose tab is the selected tab; returns null when the overview tab is selected
     * or the tab belongs to no unit.
     */
    private ExportUnit getSelectedUnit(){
        for(ExportUnitItem item : units) {
            CTabItem tab = item.getTabItem();
            if(tab != null && tab.equals(tabFolder.getSelection())) {
                return item.getUnit();
            }
        }
        return null;
    }

    /**
     * Clones a unit by sending it through toMap and fromMap, then gives the copy a distinct
     * target. A file target gets a "clone_of_" name, a collection gets a "clone_of_" collection,
     * and any other target goes through the clipboard check. Units with unsaveable sources and
     * null input are ignored.
     */
    private void cloneUnit(ExportUnit sourceUnit){
        if(sourceUnit == null || sourceUnit.getSource().getKind().isNotSaveable()) {
            return;
        }

        loading = true;
        ExportUnit newUnit = ExportUnit.fromMap(sourceUnit.toMap());
        if(newUnit.getTarget().getLocation() instanceof FileLocation) {
            String outputFile = ((FileLocation)newUnit.getTarget().getLocation()).getPath().toString();
            String newFileName = cloneFileName(outputFile);
            newUnit.setTarget(new ExportTarget(FileLocation.fromString(newFileName)));
        }
        else if(newUnit.getFormat() == ExportFormat.COLLECTION) {
            String newTargetCollection = cloneNameFor(newUnit.getTarget().getCollection().getFullName(), newUnit.getTarget().getCollection().getCollectionName());
            TargetCollectionDescriptor newTargetDescriptor =
                    new TargetCollectionDescriptor(newUnit.getSource().getConnectionId(), newUnit.getSource().getDatabaseName(), newTargetCollection);
            newUnit.setTarget(new ExportTarget(newTargetDescriptor));
        } else if(!checkClipboardTarget(newUnit)) {
            ExportOptions currentGlobalOpt = exportJob.getOptions();
            String generatedPath = ExportPaths.buildFilePath(currentGlobalOpt.getTargetFolder(), newUnit,
                    currentGlobalOpt.pathOptions, currentGlobalOpt.getFileName());
            String newFileName = cloneFileName(generatedPath);
            newUnit.setTarget(new ExportTarget(FileLocation.fromString(newFileName)));
        }

        // The clone is appended as the last unit, numbered size + 1, and its tab is opened and
        // selected right away.
        ExportUnitItem newItem = new ExportUnitItem(units.size()+1, newUnit);
        units.add(newItem);
        refreshUnits();

        loadTaskTab(newItem);

        loading = false;
    }

    /**
     * Returns the original collection when either name is blank. For example, full name
     * "db.orders" with collection "orders" yields "clone_of_orders", unless "db.clone_of_orders"
     * already appears among the units' detail texts.
     */
    private String cloneNameFor(String oldName, String oldCollection) {
        if (StringUtils.isBlank(oldName) || StringUtils.isBlank(oldCollection)) {
            return oldCollection;
        }

        List<String> existing = units
                .stream().map(ExportUnitItem::getDetailText).collect(Collectors.toList());

        String newCollection = "clone_of_" + oldCollection;
        if (!existing.contains(oldName.replace(oldCollection, newCollection))) {
            return newCollection;
        }

        return makeUniqueCloneName(existing, newCollection);
    }

    /**
     * While any existing detail text contains the name, the first clone prefix is renumbered. For
     * example, "clone_of_orders" becomes "clone(1)_of_orders", then "clone(2)_of_orders". After
     * 1000 rounds the last name is returned even if it is still taken.
     */
    private String makeUniqueCloneName(List<String> existing, String name) {
        long counter = 1;
        // matches "clone_of_" as well as numbered prefixes like "clone(12)_of_"
        String RX_INNER = "clone(\\(\\d+\\))*_of_";
        final long LIMIT= 1000;
        String prefix1 = "clone" ;
        String prefix2 = "_of_";
        while(counter < LIMIT) {
            boolean found = false;
            for (String item : existing) {
                if (item.contains(name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                break;
            }

            String replacement = prefix1+"(" +counter+")"+prefix2;
            name = name.replaceFirst(RX_INNER, replacement);
            counter++;
        }
        return name;
    }

    /**
     * Adds "clone_of_" before the base name. For example, "/out/orders.csv" becomes
     * "/out/clone_of_orders.csv". A numbered name is used only if a unit's detail text already
     * equals that path.
     */
    private String cloneFileName(String oldFileName) {
        if(StringUtils.isBlank(oldFileName)) {
            return oldFileName;
        }
        String sourceFileNameWithoutExt = FilenameUtils.getBaseName(oldFileName);

        List<String> existingDetails = units.stream()
                .map(ExportUnitItem::getDetailText)
                .collect(Collectors.toList());

        String newFileName = oldFileName.replace(sourceFileNameWithoutExt, "clone_of_" + sourceFileNameWithoutExt);
        if(!existingDetails.contains(newFileName)) {
            return newFileName;
        }

        String fileName = makeUniqueName(existingDetails, newFileName);

        return fileName;
    }

    /**
     * Unlike makeUniqueCloneName, this matches detail texts exactly and not by substring. For
     * example, if "/out/clone_of_orders.csv" exists, the result is "/out/clone(1)_of_orders.csv",
     * with the same 1000-round cap.
     */
    private String makeUniqueName(List<String> existingDetails, String newFileNameWithoutExt) {
        String prefix1 = "clone" ;
        String prefix2 = "_of_";
        long counter = 1;
        // matches "clone_of_" as well as numbered prefixes like "clone(12)_of_"
        String RX_INNER = "clone(\\(\\d+\\))*_of_";
        final long LIMIT= 1000;

        while(existingDetails.contains(newFileNameWithoutExt) && counter < LIMIT) {
            newFileNameWithoutExt = newFileNameWithoutExt.replaceFirst(RX_INNER,
                    prefix1 + "(" + counter + ")" + prefix2);
            counter++;
        }
        return newFileNameWithoutExt;
    }

    /**
     * Adds one unit per source, all with the same format, and opens a tab for each. Loading stays
     * true throughout, so the caller decides whether to mark the task dirty.
     */
    public void addUnits(List sources, ExportFormat exportFormat) {
        loading = true;
        for (ExportSource source : (List<ExportSource>) sources) {
            ExportUnitItem newItem = addUnit(source, exportFormat);
            loadTaskTab(newItem);
        }
        loading = false;
    }

    /**
     * Creates the unit from the factory and appends it numbered size + 1. It does not open a tab;
     * callers do that if needed.
     */
    public ExportUnitItem addUnit(ExportSource source, ExportFormat exportFormat) {
        ExportUnit exportUnit = ExportUnitFactory.create(source, exportFormat);
        ExportUnitItem unit = new ExportUnitItem(units.size() + 1, exportUnit);
        units.add(unit);
        refreshUnits();
        return unit;
    }

    /**
     * If the license lacks the Pylo feature, every incremental unit is switched back to
     * non-incremental. The user is told and shown an upgrade link, which is a different link under
     * a trial license.
     */
    private void disableUnlicensedIncremental() {
        List<ExportUnit> manualUnits = new ArrayList<>();
        for (ExportUnit exportUnit : (List<ExportUnit>)exportJob.getUnits()) {
            if(exportUnit.isIncremental()) {
                manualUnits.add(exportUnit);
            }
        }

        if(!AppInfo.hasFeature(Feature.PYLO) && !manualUnits.isEmpty()) {
            HelpLinks linkTrial = HelpLinks.UPGRADE.source("dialog")
                    .medium("dialog")
                    .campaign(Feature.PYLO.name().toLowerCase());

            if(AppInfo.getLicense() instanceof TrialLicense) {
                linkTrial = HelpLinks.INCREMENTAL_UPGRADE;
            }

            for(ExportUnit unit : manualUnits) {
                unit.setIncremental(false);
            }

            String text = "Incremental execution is an Ultimate-only feature and was automatically disabled.\n\n" +
                    "If you wish to use this feature, please " +
                    linkTrial.toLink("upgrade to a Nimbus Explorer " + TextUtils2.join(Feature.PYLO.getEnablingEditions(), Edition::displayString) +
                                                   " license") + ".";
            TrialDialogs.showFeatureDisabled(getShell(),Feature.PYLO.getFeature(),
                    text,Feature.PYLO);


            // Open unit panels are given the job again so they show the changed incremental
            // setting; disposed tabs are skipped.
            for(ExportUnitItem unitItem : units) {
                CTabItem tabItem = unitItem.getTabItem();
                if(!WidgetUtils.isDisposed(tabItem)) {
                    ExportFormatPanel panel = (ExportFormatPanel)tabItem.getControl();
                    panel.setExportJob(exportJob);
                }
            }
            markDirty();
        }
    }

    /**
     * Only units that have masking enabled and also have masked columns count. Without the data
     * masking feature, masking is switched off for them and the user is told once for all of them.
     */
    private void disableUnlicensedMasking() {
        List<ExportUnit> maskedUnits = new ArrayList<>();
        for (ExportUnit exportUnit : (List<ExportUnit>)exportJob.getUnits()) {
            if(exportUnit.isMaskingEnabled() && ColumnScanner.hasMaskedColumns(exportUnit.getMaskingSettings())) {
                maskedUnits.add(exportUnit);
            }
        }

        if(!AppInfo.hasFeature(Feature.DATA_MASKING) && !maskedUnits.isEmpty()) {
            HelpLinks linkTrial = HelpLinks.UPGRADE.source("dialog")
                    .medium("dialog")
                    .campaign(Feature.DATA_MASKING.name().toLowerCase());

            if(AppInfo.getLicense() instanceof TrialLicense) {
                linkTrial = HelpLinks.MASKING_UPGRADE;
            }

            for(ExportUnit unit : maskedUnits) {
                unit.setMaskingEnabled(false);
            }

            String text = "Data Masking is an Ultimate-only feature and was automatically disabled.\n\n" +
                    "If you wish to use this feature, please " +
                    linkTrial.toLink("upgrade to a Nimbus Explorer " +
                            TextUtils2.join(Feature.DATA_MASKING.getEnablingEditions(), Edition::displayString)
                            + " license") + ".";
            TrialDialogs.showFeatureDisabled(getShell(),Feature.DATA_MASKING.getFeature(),
                    text,Feature.DATA_MASKING);

            markDirty();
        }
    }


    /**
     * Loads a saved task. The job is copied from the task and its units are appended to the model.
     * Then the tab is marked clean, and license downgrades run asynchronously after loading ends.
     */
    public void loadTask(Task task) {
        loading = true;

        DTabItem tabItem = tabHolder.getTab();
        if(tabItem != null && !tabItem.isDisposed()) {
            tabItem.setText(task.getName());
        }

        exportJob = task.getExportJob().copy();
        for(ExportUnit unit : (List<ExportUnit>)exportJob.getUnits()) {
            ExportUnitItem unitItem = new ExportUnitItem(units.size() + 1, unit);
            units.add(unitItem);
        }
        refreshUnits();
        taskHeader.setTaskName(task.getName());
        warnMissingConnections();
        dirty = false;
        loading = false;
        // These run after loading is false, so any feature they switch off marks the task dirty,
        // because the stored task still has it enabled.
        WidgetUtils.asyncExec(this::disableUnlicensedIncremental);
        WidgetUtils.asyncExec(this::disableUnlicensedMasking);
    }

    /**
     * Opens the unit's tab on first use, building the panel and wiring callbacks for refresh,
     * dirty marking, the clipboard check, the global options and detaching. Later calls only
     * reselect the existing tab.
     */
    private void loadTaskTab(ExportUnitItem unitItem) {

        if(unitItem.getTabItem() == null) {

            ExportFormatPanel panel =
                    ExportPanelFactory.create(tabFolder,
                                                unitItem.getUnit(),
                                                this::refreshUnits,
                                                this::markDirty,
                                                u -> checkClipboardTarget((ExportUnit) u),
                                                exportJob::getOptions,
                                                ExportSettings::new,
                                                p -> removeTabPanel((ExportFormatPanel) p));

            // The first paint of the folder lays out this panel and applies its initial layout. A
            // layout on every paint would paint the folder again, without end. The flag is cleared
            // even if the panel is already disposed by then.
            AtomicBoolean firstPaint = new AtomicBoolean(true);
            PaintListener relayout = e -> {
                if(!WidgetUtils.isDisposed(panel)) {
                    if(firstPaint.get()) {

                        panel.layout(true, true);
                        panel.applyInitialLayout();

                    }
                }
                firstPaint.set(false);
            };
            tabFolder.addPaintListener(relayout);

            String tabText = unitTabTitle(unitItem.getNumber(), unitItem.getUnit().getFormat());

            CTabItem tabItem = tabFolder.addTab(tabText, panel, true);
            tabFolder.setSelection(tabItem);
            unitItem.setTabItem(tabItem);
            // When the tab is disposed, the unit forgets it, so the next edit builds a fresh
            // panel, and the paint listener is removed. markModified is skipped if the application
            // window is no longer available.
            tabItem.addDisposeListener(e -> {
                unitItem.setTabItem(null);
                if (!tabFolder.isDisposed()) {
                    tabFolder.removePaintListener(relayout);
                }
                AppWindow appWindow = AppWindow.getInstance();
                if (appWindow.isAvailable()) {
                    markModified();
                }
            });
            // The panel gets the job before its content is initialized, so the content can read
            // the job's options.
            panel.setExportJob(exportJob);
            panel.initializeContent();

            markModified();
        }

        // A unit tab is now selected, so the toolbar is set for a unit tab: Edit off, Remove on,
        // Duplicate only for a saveable source.
        tabFolder.setSelection(tabFolder.indexOf(unitItem.getTabItem()));
        getEditItem().setEnabled(false);
        getRemoveItem().setEnabled(true);
        getDuplicateItem().setEnabled(!getSelectedUnit().getSource().getKind().isNotSaveable());
    }

    /**
     * For example, unit 3 gives "Export unit #3 - " followed by the format's description title.
     */
    private String unitTabTitle(int number, ExportFormat exportFormat) {
        return "Export unit #" + number + " - " + exportFormat.getDescriptionTitle();
    }

    private Composite createOverviewTab(CTabFolder container) {
        Composite panel = new Composite(container, SWT.NONE);
        panel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        panel.setLayout(LayoutBuilder.create().build());
        buildHeader(panel);
        return panel;
    }

    private void buildHeader(Composite panel) {

        Composite header = new Composite(panel, SWT.NONE);
        header.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        header.setLayout(LayoutBuilder.create().margins(5, 5).build());

        Label lblExportUnits = new Label(header, SWT.BEGINNING);
        lblExportUnits.setText("Export units");
        lblExportUnits.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        Label labelTips = new Label(header, SWT.BEGINNING);
        labelTips.setText("Add, edit units by using the toolbar, or drag and drop new units from the connection tree.");

        buildUnitTable(panel);
    }

    /**
     * Builds the overview tree with six columns. The column weights 1, 3, 36, 12, 36 and 12 add up
     * to 100, so each number is a percentage share of the spare width above the minimum widths.
     */
    private void buildUnitTable(Composite panel) {
        KeymapTreeProvider composite = new KeymapTreeProvider(this, panel, SWT.NONE);
        composite.setBackground(Theme.getColor("primary-background", panel.getBackground()));
        composite.setForeground(Theme.getColor("text",panel.getForeground()));
        composite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        composite.setLayout(LayoutBuilder.create().build());

        Composite tablePanel = new Composite(composite, SWT.NONE);

        unitViewer = new TreeViewer((Tree) WidgetFactory.TREE.create(tablePanel));

        TreeViewerColumn colIndicator = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colIndicator.setLabelProvider(new IconLabelProvider(this));
        TreeColumn indicatorTreeCol = colIndicator.getColumn();
        indicatorTreeCol.setWidth(20);

        TreeViewerColumn colUnitNumber = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colUnitNumber.setLabelProvider(new UnitNumberLabelProvider());
        colUnitNumber.getColumn().setText("Unit #");
        colUnitNumber.getColumn().setWidth(40);
        ColumnViewerToolTipSupport.enableFor(colUnitNumber.getViewer());

        final TreeViewerColumn colSource = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colSource.setLabelProvider(new DelegatingStyledCellLabelProvider(new SourceLabelProvider()));
        colSource.getColumn().setText("Source");
        colSource.getColumn().setWidth(250);
        ColumnViewerToolTipSupport.enableFor(colSource.getViewer());

        final TreeViewerColumn colSourceType = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colSourceType.setLabelProvider(new SourceTypeLabelProvider());
        colSourceType.getColumn().setText("Source type");
        colSourceType.getColumn().setWidth(250);
        ColumnViewerToolTipSupport.enableFor(colSourceType.getViewer());

        TreeViewerColumn colTarget = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colTarget.setLabelProvider(new DelegatingStyledCellLabelProvider(new TargetLabelProvider()));
        colTarget.getColumn().setText("Target");
        colTarget.getColumn().setWidth(250);

        TreeViewerColumn colFormat = new TreeViewerColumn(unitViewer, SWT.LEFT);
        colFormat.setLabelProvider(new FormatLabelProvider());
        colFormat.getColumn().setText("Format");
        colFormat.getColumn().setWidth(250);

        TreeColumnLayout columnLayout = new TreeColumnLayout();
        columnLayout.setColumnData(colIndicator.getColumn(), new ColumnWeightData(1, 20));
        columnLayout.setColumnData(colUnitNumber.getColumn(), new ColumnWeightData(3, 40));
        columnLayout.setColumnData(colSource.getColumn(), new ColumnWeightData(36, 400));
        columnLayout.setColumnData(colSourceType.getColumn(), new ColumnWeightData(12, 200));
        columnLayout.setColumnData(colTarget.getColumn(), new ColumnWeightData(36, 400));
        columnLayout.setColumnData(colFormat.getColumn(), new ColumnWeightData(12, 200));

        tablePanel.setLayout(columnLayout);
        tablePanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());

        // Toolbar states follow the tree selection only while the overview tab is selected; on
        // unit tabs the tab itself decides them.
        unitViewer.addSelectionChangedListener(event -> {
            if (isGeneralSelected()) {
                IStructuredSelection selection = event.getStructuredSelection();
                getEditItem().setEnabled(!selection.isEmpty());
                getRemoveItem().setEnabled(!selection.isEmpty());
                getDuplicateItem().setEnabled(!selection.isEmpty() && allSelectedSaveable());
            }
        });
        unitViewer.setContentProvider(new UnitContentProvider(this));
        unitViewer.getTree().addMouseListener(new UnitMouseListener(this));

        // Keyboard shortcuts for remove, clone and edit act on the tree selection and are bound to
        // the tree control only.
        ShortcutRegistry shortcutRegistry = new ShortcutRegistry();
        shortcutRegistry.bind(Action2.GENERAL_REMOVE_ITEM)
                .then(this::removeSelectedUnits);
        shortcutRegistry.bind(Action2.EXPORT_CLONE_UNIT)
                .then(this::duplicateSelectedUnits);
        shortcutRegistry.bind(Action2.GENERAL_EDIT_ITEM)
                .then(this::editSelectedUnits);
        ShortcutBinder.bind(unitViewer.getTree(), shortcutRegistry);

        Menu menu = new Menu(unitViewer.getTree());
        unitViewer.getTree().setMenu(menu);
        menu.addMenuListener(new RemoveAllShortcutsListener(this, menu));

        // The viewer's input is the live units list itself, so a refresh after any change to the
        // list is enough to update the tree.
        unitViewer.setInput(units);
        unitViewer.refresh();

        // Drops arrive as text transfers and are handed to the listener, which passes the dropped
        // tree nodes to the consumer below.
        DropTarget dropTarget = new DropTarget(composite, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        dropTarget.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        dropTarget.addDropListener(new RemoveAllListener(this, composite,
                (Consumer<List>) newSources -> {
                    // Nothing happens for an empty drop or when the first node's connection node
                    // has no connection.
                    if(newSources.isEmpty()) return;

                    DataSourceNode firstSource = (DataSourceNode) newSources.get(0);
                    if (firstSource.getConnectionNode().getConnection() == null) {
                        return;
                    }

                    List<ExportSource> resolvedSources = new ArrayList<>();
                    String reason = null;
                    // Nodes are converted in order. At the first node that yields no source the
                    // loop stops, and a reason is picked by the kind of the first dropped node.
                    // Sources resolved before that point are still offered in the wizard.
                    for (Object item : newSources) {
                        DataSourceNode node = (DataSourceNode) item;
                        TreeNodeSource source = SourceFactory.createSource(node);
                        if (source != null) {
                            resolvedSources.add(source);
                        } else {
                            if (SourceFactory.isIndex(firstSource)) {
                                reason = "Indexes can not be selected as an export source.";
                            } else if (SourceFactory.isPlaceholder(firstSource)) {
                                reason = "Placeholders can not be selected as an export source.";
                            } else if (SourceFactory.isFunction(firstSource)) {
                                reason = "Functions can not be selected as an export source.";
                            } else if (SourceFactory.isUser(firstSource)) {
                                reason = "Users can not be selected as an export source.";
                            } else if (SourceFactory.isRole(firstSource)) {
                                reason = "Roles can not be selected as an export source.";
                            } else if (SourceFactory.isSystemCollection(firstSource)) {
                                reason = "System collections can not be selected as an export source.";
                            }
                            break;
                        }
                    }

                    // A message is shown only when no source resolved and a known reason was
                    // found; otherwise an unresolvable drop is silently ignored.
                    if (!resolvedSources.isEmpty()) {
                        MultiSourceSelection wizard = new MultiSourceSelection(resolvedSources);
                        WizardDialog dialog = new WizardDialog(getShell(), wizard);
                        if(dialog.open() == Window.OK) {
                            addUnits(resolvedSources, wizard.getFormat());
                            markDirty();
                        }
                    } else if (reason != null) {
                        MessageDialogs.showInfo(getShell(), "Invalid export source", reason);
                    }
                }, composite));
    }

    /**
     * Selected tree rows are mapped to unit items; a resume point row stands for the unit item it
     * belongs to.
     */
    private List<ExportUnitItem> getSelectedUnits() {
        IStructuredSelection selection = unitViewer.getStructuredSelection();
        List<ExportUnitItem> units = new ArrayList<>();
        for(Object obj : selection) {
            if(obj instanceof ExportUnitItem) {
                units.add((ExportUnitItem)obj);
            } else if(obj instanceof ResumePointElement) {
                units.add(((ResumePointElement)obj).getData());
            }
        }
        return units;
    }

    final void duplicateSelectedUnits() {
        List<ExportUnitItem> selectedUnits = getSelectedUnits();
        for(ExportUnitItem unit : selectedUnits) {
            cloneUnit(unit.getUnit());
        }
    }

    final void editSelectedUnits() {
        List<ExportUnitItem> selectedUnits = getSelectedUnits();
        for(ExportUnitItem unit: selectedUnits) {
            loadTaskTab(unit);
        }
    }

    /**
     * After removal the remaining units are renumbered from 1, and open tab titles are updated to
     * match. For example, removing unit 2 of 3 makes the old unit 3 into unit 2.
     */
    private void removeUnits(List<ExportUnitItem> units) {
        for(ExportUnitItem unit: units) {
            this.units.remove(unit);
            if (unit.getTabItem() != null) {
                unit.getTabItem().dispose();
            }
        }

        for(int i = 0; i < this.units.size(); i++) {
            ExportUnitItem unitItem = this.units.get(i);
            unitItem.setNumber(i+1);
            if(unitItem.getTabItem() != null) {
                unitItem.getTabItem().setText(unitTabTitle(unitItem.getNumber(), unitItem.getUnit().getFormat()));
            }
        }

        refreshUnits();
        markDirty();
    }

    /**
     * Nothing is removed unless the user confirms the permanent deletion.
     */
    private void confirmDeleteUnits(List<ExportUnitItem> units) {
        if(!MessageDialogs.confirm(getShell(), "Delete export units",
                "This action will permanently delete the selected export units.\n\nAre you sure you want to proceed?")) {
            return;
        }
        removeUnits(units);
    }

    /**
     * Removes the unit whose tab is selected; no unit matches on the overview tab, so nothing is
     * removed there.
     */
    private void removeCurrentUnit() {
        ExportUnitItem delUnit = null;
        for(ExportUnitItem unit : units) {
            CTabItem tab = unit.getTabItem();
            if(tab != null && tab.equals(tabFolder.getSelection())) {
                delUnit = unit;
                break;
            }
        }
        if(delUnit != null) {
            confirmDeleteUnits(Collections.singletonList(delUnit));
        }
    }

    final void removeSelectedUnits() {
        confirmDeleteUnits(getSelectedUnits());
    }

    /**
     * Every model change goes through here: refresh the tree, mark the task dirty (which loading
     * suppresses), then recompute the toolbar states.
     */
    private void refreshUnits() {
        unitViewer.refresh();
        markDirty();
        updateToolbarState();
    }



    /**
     * Enforces a single clipboard target. If another unit already uses the clipboard, the user may
     * move that unit to its default file path, and its open panel is updated. Returns true when
     * the caller may use the clipboard: no other clipboard unit, or the user accepted; declining
     * returns false.
     */
    private boolean checkClipboardTarget(ExportUnit targetUnit){
        for(ExportUnitItem unit : units) {
            ExportUnit u = unit.getUnit();
            if(u.getTarget().getLocation() instanceof ClipboardLocation
                    && !u.equals(targetUnit)) {
                String msg = "Export unit #" + unit.getNumber() + " is already set to export data to the system clipboard." +
                        "\n\nOnly one unit at a time may have the clipboard as the export target; would you " +
                        "like to change the current unit's target to the clipboard? Export unit #" +
                        unit.getNumber() + " export target will be changed to file.";
                // The dialog result 0 is the first button, "Change to Clipboard".
                int change = new ResetShortcutListener(this,
                        getShell(), "", null, 
                        msg,
                        4, new String[]{"Change to Clipboard", "Cancel"}, 0).open();
                if(change == 0) {
                    ExportOptions globalOpt = exportJob.getOptions();
                    String defaultPath = ExportPaths.buildPath(globalOpt.getTargetFolder(), u, globalOpt.pathOptions, globalOpt.getFileName());
                    Path outFile = Paths.get(defaultPath);
                    u.setTarget(new ExportTarget(FileLocation.fromPath(outFile)));
                    if(unit.getTabItem() != null) {
                        ExportFormatPanel panel = (ExportFormatPanel)unit.getTabItem().getControl();
                        panel.updateTarget(u);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onModified() {
        markDirty();
    }

    /**
     * A dirty tab asks through the save dialog. OK allows closing. Otherwise dirty is read again,
     * because a save made in the dialog clears it through onSaved.
     */
    @Override
    public boolean confirmClose() {
        if (dirty) {
            WidgetUtils.bringToFront(this);
            int answer = new TaskSaveAsDialog(getShell(), taskHeader).open();
            if (answer == Window.OK) {
                return true;
            }

            return !dirty;
        }
        return true;
    }

    /**
     * force skips the confirmation; disposing the tab holder is what closes the tab.
     */
    @Override
    public boolean tryClose(boolean force) {
        boolean success = force || confirmClose();
        if (success) {
            tabHolder.dispose();
            return true;
        }
        return false;
    }

    @Override
    public TaskEditor getTaskEditor() {
        return taskHeader;
    }

    /**
     * Selects this tab in the shell's tab manager before detaching the panel from the folder.
     */
    private void removeTabPanel(ExportFormatPanel panel) {
        if (panel.isDisposed()) {
            return;
        }

        TabManager tabManager = TabManager.getManagerForShell(getShell());
        tabManager.selectContent(this);
        tabFolder.detachContent(panel);
    }

    /**
     * Stores each unit's map, its number, whether its tab is open and whether its tab is the
     * selected one; units without a tab are never stored as selected.
     */
    public void writeUnits(ShortcutEditDialog persisted){
        List persistedUnits = new ArrayList<>();
        for(ExportUnitItem unitItem : units) {
            ExportUnit unit = unitItem.getUnit();
            UnitState state = new UnitState(unit.toMap(),
                                            unitItem.getNumber(),
                                            unitItem.getTabItem() != null,
                                            tabFolder.getSelection().equals(unitItem.getTabItem()));

            persistedUnits.add(state.toMap());
        }

        persisted.put("units", persistedUnits);
    }

    /**
     * Name and id are stored only when set, so a never-saved task persists without them and
     * restores as an unnamed task.
     */
    public ShortcutEditDialog saveState() {
        ShortcutEditDialog params = new ShortcutEditDialog();
        if (taskHeader.getTaskName() != null) {
            params.put("taskName", taskHeader.getTaskName());
        }
        if (taskHeader.getTaskId() != null) {
            params.put("taskId", taskHeader.getTaskId());
        }

        params.put("exportJobId", exportJob.getId());
        params.put("globalExportOptions", exportJob.getOptions().toMap());

        writeUnits(params);
        params.put("unsavedChanges", dirty);

        return params;
    }

    /**
     * Recreates units with their stored numbers. Stale units get no tab and cannot be the selected
     * unit, and any stale unit forces the overview tab to be selected. License downgrades and the
     * stale-unit report are deferred to a later run.
     */
    private void restoreState(ShortcutEditDialog persisted){
        List<Map> persistedUnits = (List)persisted.get("units");
        ExportUnitItem selectedUnit = null;

        List<ExportUnitItem> staleUnits = new ArrayList<>();
        List<ExportUnit> exportedUnits = new ArrayList<>();
        for(Map persistedUnit : persistedUnits) {
            UnitState restored = UnitState.fromMap(persistedUnit);
            ExportUnit unit = ExportUnit.fromMap(restored.unitMap);
            exportedUnits.add(unit);
            ExportUnitItem unitItem = new ExportUnitItem(restored.number, unit);
            units.add(unitItem);
            if(unitItem.isStale()) {
                staleUnits.add(unitItem);
            } else {
                if(restored.tabOpen) {
                    loadTaskTab(unitItem);
                }

                if(restored.selected) {
                    selectedUnit = unitItem;
                }
            }

            refreshUnits();
        }

        if(!staleUnits.isEmpty()) {
            tabFolder.setSelection(0);
        } else if(selectedUnit != null && selectedUnit.getTabItem() != null) {
            tabFolder.setSelection(selectedUnit.getTabItem());
        } else {
            tabFolder.setSelection(0);
        }

        // The job gets every restored unit, stale ones included.
        exportJob.setUnits(exportedUnits);

        scheduleRun(() -> {
            disableUnlicensedIncremental();

            disableUnlicensedMasking();


            if(staleUnits.isEmpty()) {
                return;
            }
            StringBuilder builder = new StringBuilder();

            for(ExportUnitItem staleUnit : staleUnits) {
                builder.append("- Export unit #" + staleUnit.getNumber()
                        + " (" + staleUnit.getUnit().getSource().getDisplayName() + ")\n");
            }

            // The first button, at index 0, removes all the listed stale units at once; Close
            // keeps them in the list, disabled.
            if(MessageDialogs.open(Display.getCurrent().getActiveShell(),
                    "Export units restore failed",
                    parent -> {
                        Composite result = new Composite(parent, SWT.NONE);
                        result.setLayout(LayoutBuilder.create().build());
                        Label lb = new Label(result, SWT.WRAP);
                        lb.setText("The following exports units could not be " +
                                "restored and have been automatically disabled:");

                        Text details = new Text(result, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
                        details.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).hint(-1, 100).build());
                        details.setText(builder.toString());
                        details.setEditable(false);

                        Label noteLabel = new Label(result, SWT.WRAP);
                        noteLabel.setText("Disabled units cannot be run.");

                        return result;
                    },
                    1,
                    new String[] {"Remove disabled units", "Close"}, 0) == 0) {
                removeUnits(staleUnits);
            }
        });


    }

    /**
     * A refresh only asks the active tab to update its toolbar.
     */
    public void onRefresh() {
        refreshActiveTab();
    }

    /**
     * Persisted state is the same map that saveState builds.
     */
    @Override
    public PersistedState getState() {
        return saveState();
    }
}
