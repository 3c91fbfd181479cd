package t3.eldanex.gui;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.explorer.ExplorerView;
import t3.eldanex.gui.intellishell.StackTab;
import t3.eldanex.gui.intellishell.tab.dialog.NewScriptDialog;
import t3.eldanex.gui.query.QueryDocument;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.sql.SqlQueryView;
import t3.eldanex.mongodb.app.AppController;
import t3.tasks.ExportTask;
import t3.tasks.ImportLocation;
import t3.tasks.types.ItemType;
import t3.tasks.types.ItemTypeDialog;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FileDialogFilters;
import t3.utils.FileType;
import t3.utils.NodeTarget;
import t3.utils.NamedThread;
import t3.utils.Platform;
import t3.utils.PropertyMap;
import t3.utils.RecentAction;
import t3.utils.TextUtils2;
import app.utils.connman.Connection3;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.Alerts;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.export.imports.ImportChoice;
import t3.utils.export.imports.ImportOptions;
import t3.utils.export.sources.CollectionScriptSource;
import t3.utils.export.sources.DatabaseScriptSource;
import t3.utils.export.sources.ScriptSource;
import t3.utils.export.wizard.task.ExportSettings;
import t3.utils.export.wizard.ExportTaskWizard;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PromptDialogs;
import t3.utils.gui.dialogs.SaveChoice;
import t3.utils.lifecycle.TabLifecycle;
import t3.utils.opentree.DataSourceNode;

/**
 * GUI logic of the main application window: menu and toolbar state, opening
 * and saving scripts, and opening the import, export and task tabs.
 *
 * Non GUI work, for example parsing and executing scripts, belongs in
 * {@link AppController}.
 */
public final class AppWindow implements TabLifecycle {

    /** The main application shell. */
    final Shell parentShell;

    /** This controls the main application menu. */
    private MainMenuBuilder mainMenu;

    /**
     * Shut down by closeSession. It may be null, which closeSession allows.
     */
    private AppController actionHandler;

    /** Menu handlers of the open windows, keyed by Shell */
    protected HashMap shellHandlers = new HashMap<>();

    private PrimaryTabComposite tabHost;
    Sidebar navigator;
    /**
     * When true, export and import act on the connection tree even without a selection there.
     */
    private boolean busy;


    /**
     * Opens the files selected by the user in a dialog box or by drag and drop.
     *
     * @param document view the first file is opened in
     * @param files    List of files to be opened
     */
    private void openScriptFiles(final RecentAction document,
            final List<File> files) {

        // Nothing to open, so no thread is started.
        if (files.isEmpty()) {
            return;
        }
        // Open the files in a background thread, updating the view after each file
        NamedThread openFilesThread;
        // File checks and opening run off the display thread. Every dialog goes through syncCall,
        // syncExec or asyncExec.
        openFilesThread = new NamedThread(() -> {
            // Starts as the given document so the first file opens there. It is reset to null only
            // after a successful open, so after a failed open the next file reuses the same view
            // instead of creating another.
            RecentAction targetView = document;
            Map<File, Exception> exceptions = new HashMap<>();
            // Files that are not opened, reported in one popup box afterwards
            List<File> oversizeFiles = new ArrayList<>();
            // Three states: null until the user is asked, true if they declined unsupported files,
            // false if they agreed. The question is asked at most once per call.
            Boolean skipUnsupported = null;

            for (File file : files) {
                // Large files are rejected and cannot be opened
                if (isLargeFile(file)) {
                    oversizeFiles.add(file);
                } else {

                    // Check that the file type being opened is supported
                    Pair<Boolean, String> check = detectTextType(file);
                    if (check.getFirst()) {
                        // Ask only once for all unsupported files
                        if (skipUnsupported == null) {
                            String msg;
                            // The wording depends on how many files were selected, not on how many
                            // are unsupported. For example, 3 files with 1 unsupported get the
                            // plural text.
                            if (1 < files.size()) {
                                msg = "Some of the selected files type might not be supported. "
                                        + "Do you still want to try open them?";
                            } else {
                                msg = "The selected file is of file type '%s' and might not be supported. "
                                        + "Do you still want to try open it?";
                                msg = String.format(msg, check.getSecond());
                            }
                            final String message = msg;
                            // syncCall blocks this background thread until the user answers. The
                            // answer is inverted so true means skip.
                            skipUnsupported = !parentShell.getDisplay()
                                    .syncCall(() -> MessageDialogs.confirm(
                                            getShell(), TextUtils2
                                                    .pluralize(
                                                            "Unsupported file",
                                                            files.size()),
                                            message));
                        }
                        if (skipUnsupported) {
                            // Declined files share the oversize list so that one removeAll drops
                            // both kinds.
                            oversizeFiles.add(file);
                            continue;
                        }
                    }

                    // Open first file in the original view, subsequent files in new views
                    if (targetView == null) {
                        // May be null after a timeout or an unknown prototype. That file is then
                        // skipped and nothing is recorded for it in exceptions.
                        targetView = (RecentAction) openAndWait(
                                document);
                    }
                    if (targetView != null) {
                        try {
                            targetView.openFile(file.getPath());
                            targetView = null;
                        } catch (Exception x) {
                            exceptions.put(file, x);
                        }
                    }
                }
            }

            if (!oversizeFiles.isEmpty()) {
                // Taken before removeAll so the message reflects the original selection size.
                // removeAll changes the caller's list, so that list must be modifiable.
                int ct = files.size();
                // Remove skipped files from opening list
                files.removeAll(oversizeFiles);

                // Report oversized files unless the user declined the unsupported ones
                if (skipUnsupported == null || !skipUnsupported) {
                    // Reached only when nobody declined unsupported files. After a refusal, files
                    // rejected for size are dropped without any message.
                    String msg;
                    if (1 < ct) {
                        // The 20MB here is fixed text and does not read the limit used by
                        // isLargeFile.
                        msg = "Some of the selected files are bigger than 20MB and could not be opened.";
                    } else {
                        msg = "The selected file is bigger than 20MB and could not be opened. Please select another file.";
                    }
                    parentShell.getDisplay()
                            .asyncExec(() -> MessageDialog.openError(
                                    getShell(), TextUtils2
                                            .pluralize("Unsupported file", ct),
                                    msg));
                }

                // Exit if all files have been discarded
                if (files.isEmpty()) {
                    // Every file was skipped, so no view was created and no open was attempted.
                    // There is nothing left to select or report.
                    return;
                }
            }

            // Select a newly created view that was left without a file
            if (null != targetView && targetView != document) {
                // A view still held here was created by openAndWait, but its openFile threw,
                // because a successful open resets targetView. Its tab is made selectable so the
                // user can reach it.
                final RecentAction finalTargetView = targetView;
                parentShell.getDisplay()
                        .syncExec(() -> markActive(finalTargetView));
            }

            // Open async error box for any errors found during file opens
            if (!exceptions.isEmpty()) {
                // The title uses the original document's file type for all files, including those
                // opened in new views.
                final FileType fileType = document.getFileType();
                final Map<File, Exception> finalExceptions = exceptions;
                parentShell.getDisplay()
                        .asyncExec(
                                () -> MessageDialogs
                                        .showMessage(getShell(),
                                                fileType.getName() + " Errors",
                                                formatErrors(finalExceptions)));
            }
        }, "DataTool::openScript");

        openFilesThread.start();
    }

    /**
     * Applies the layout stored for the given view's tab item to its folder.
     *
     * @param prototypeNotion view holding the layout to apply.
     */
    public void openPrototypeView(final TabContent prototypeNotion) {
        DockTabFolder tabFolder;
        TabManager tabManager;

        tabFolder = prototypeNotion.getFolder();
        tabManager = tabFolder.getOwner();
        // The layout is captured from the prototype's own tab item and applied back to its own
        // folder.
        Map prototypeParams = tabManager
                .captureLayout(prototypeNotion.getTabItem(), true);
        tabManager.applyLayout(tabFolder,
                new PropertyMap(prototypeParams), false);
    }

    /**
     * Produces a view based on the given prototype, and waits up to 30 seconds
     * for the construction to finish before returning the component, or null.
     *
     * @param prototype prototype view to process.
     * @return the created component, or null.
     */
    private Object openAndWait(Object prototype) {
        // A fresh lock per call, so a notify only wakes the caller that asked for this view.
        Object props = new Object();

        // The lock is taken before asyncExec and released only inside wait, so the display
        // thread's callbacks block on it until this thread is waiting. Without this, a fast notify
        // could be missed and the full 30 seconds spent.
        synchronized (props) {
            final AtomicReference<Object> output = new AtomicReference<>();
            // Open view on SWT thread, receive output for it
            parentShell.getDisplay().asyncExec(
                    () -> dispatchPrototype(prototype, proto -> {
                        output.set(proto);
                        // Notify creation complete
                        synchronized (props) {
                            props.notify();
                        }
                    }, (Consumer<Exception>) error -> {
                        MessageDialogs.showError(getShell(),
                                "Error Opening View", error);
                        synchronized (props) {
                            props.notify();
                        }
                    }));

            try {
                // Waits at most 30000 ms (30 seconds). The runnable runs on the display thread, so
                // calling this from that thread blocks it until the timeout and then returns null.
                // A callback arriving after the timeout sets output that nobody reads.
                props.wait(30000L);
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
            }

            // Null after a timeout, an interrupt or the error path, since only the consumer sets
            // output.
            return output.get();
        }
    }

    /**
     * Opens a new view like the given prototype and passes it to the consumer.
     *
     * @param prototype    view to be copied.
     * @param consumer     receives the created view.
     * @param errorHandler receives the error for unknown prototypes.
     */
    private void dispatchPrototype(Object prototype,
            Consumer consumer,
            Consumer errorHandler) {

        // A stacked tab has no view of its own; open one in its folder instead
        if (prototype instanceof StackTab) {
            // The folder is dispatched in its place. The inner consumer receives a DTabItem and
            // passes on its control, so callers get view content. The folder must match one of the
            // branches below, or errorHandler is called.
            if (((StackTab) prototype).getOptions().isStacked()) {
                dispatchPrototype(((StackTab) prototype).getFolder(),
                        (Consumer<DTabItem>) t -> {
                            consumer.accept(t.getTabControl());
                        }, errorHandler);
            } else {
                // A non-stacked StackTab is returned as is, so every file routed through it opens
                // into this same view.
                consumer.accept(prototype);
            }
        } else if (prototype instanceof CollectionTab) {
            CollectionTab prototypeView = (CollectionTab) prototype;
            TabManager tabManager = prototypeView.getFolder()
                    .getOwner();
            // The new tab opens in the prototype's tab manager with its connection, database and
            // default collection.
            consumer.accept(openCollectionTabIn(tabManager,
                    prototypeView.getDatabaseName(),
                    prototypeView.getDefaultCollectionName(),
                    prototypeView.getConnection()));
        } else if (prototype instanceof AggregationComposite) {
            consumer.accept(openAggregationView(
                    (AggregationComposite) prototype));
        } else if (prototype instanceof ExplorerView) {
            consumer.accept(openExplorerView(
                    (ExplorerView) prototype));
        } else if (prototype instanceof SqlQueryView) {
            consumer.accept(openSqlTabView(
                    (SqlQueryView) prototype));
        } else {
            // Also reached for null. The consumer is then never called, so openAndWait relies on
            // errorHandler to notify.
            errorHandler.accept(new Exception("Unknown prototype: " + prototype));
        }
    }

    /**
     * Marks the tab item holding the given view as selectable.
     *
     * @param view control of tabitem.
     */
    private static void markActive(RecentAction view) {
        if (view instanceof Control) {
            final TabContent control = (TabContent) view;
            Composite parent = control.getParent();
            if (parent instanceof DockTabFolder) {
                for (DTabItem tabItem : ((DockTabFolder) parent).getTabs()) {
                    // Identity comparison. Only tabs of the direct parent folder are checked.
                    if (tabItem.getTabControl() == control) {
                        tabItem.setSelectable(true);
                    }
                }
            }
        }
    }

    /**
     * Formats the errors present in the given map as error messages sorted
     * by file and separated by newline characters.
     *
     * @param exceptions map of exceptions mapped to the files they are
     *                   related to.
     * @return exceptions formatted, in a string.
     */
    private String formatErrors(final Map<File, Exception> exceptions) {
        return exceptions.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey)).map(
                        entry -> entry.getKey().getName() + ": " + entry
                                .getValue().getMessage())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Shows a file selection dialog that lets the user select files to open.
     *
     * @param document document the files are opened for
     * @return the selected files
     */
    private List chooseFiles(RecentAction document) {
        FileType fileType = document.getFileType();
        FileDialogFilters[] filters = fileType.getFilters();
        List<File> result = ((FileDialogBuilder) new FileDialogBuilder(
                getShell(), "Open " + fileType.getName())
                        .withFilters(filters)).openMulti();
        // Log all opened files into recent file map
        result.stream().map(File::getPath).forEach(f -> document.logOpenedFile(f));

        return result;
    }

    /**
     * Prompts the user to choose a save location.
     *
     * @return selected save location, or null if the dialog was cancelled.
     */
    private File chooseSaveFile(RecentAction document) {
        FileDialogFilters[] filters = document.getFileType().getFilters();
        Alerts dialog = (Alerts) new Alerts(getShell(), "Save file")
                .fileName("untitled");
        String path = ((Alerts) ((Alerts) dialog
                .withFilePath(document.getFilePath())).withFilters(filters))
                .open();
        // Null means the dialog was cancelled, and callers treat it as an aborted save.
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    /**
     * Saves the document of the selected tab.
     */
    public void saveCurrent(TabManager tabManager) {
        if (tabManager == null) {
            return;
        }
        DTabItem selectedTab = tabManager.getSelectedTab();
        if (selectedTab == null) {
            return;
        }

        TabContent ctrl = selectedTab.getTabControl();
        if (ctrl instanceof RecentAction) {
            save((RecentAction) ctrl);
        }
    }

    /**
     * Saves the document of the selected tab to a newly chosen location.
     */
    public void saveCurrentAs(
            TabManager tabManager) {
        if (tabManager == null) {
            return;
        }

        DTabItem selectedTab = tabManager.getSelectedTab();
        if (selectedTab == null) {
            return;
        }

        TabContent ctrl = selectedTab.getTabControl();
        if (ctrl instanceof RecentAction) {
            saveAs((RecentAction) ctrl);
        }
    }

    /**
     * Tests whether the given document can be closed, prompting the user to
     * save any unsaved changes.
     *
     * @param document document to be checked.
     * @return true if the document can be closed based on the user's choice.
     */
    public boolean canClose(RecentAction document) {
        boolean result;
        // Stays false unless this is a QueryDocument that does not handle its own close. A
        // SAVE_AS_QUERY choice for any other document keeps it open.
        BooleanSupplier dec = () -> false;
        // Query documents may decide themselves or save as a query
        if (document instanceof QueryDocument) {
            final QueryDocument queryDoc = (QueryDocument) document;
            if (queryDoc.handlesClose()) {
                // Decided by the document itself, before and regardless of its unsaved changes.
                return queryDoc.closeWithoutPrompt();
            } else {
                dec = queryDoc::saveAsQuery;
            }
        }

        if (!document.hasUnsavedChanges()) {
            return true;
        }

        switch (askSaveChoice(document)) {
        case SAVE_AS_FILE:
            // Saved synchronously (asyncMode false), so the result reports whether the write
            // succeeded before the document may close.
            result = saveDocument(document, false, false);
            break;
        case SAVE_AS_QUERY:
            result = dec.getAsBoolean();
            break;
        case DO_NOT_SAVE:
            result = true;
            break;
        default:
            // Any other choice, such as cancel, keeps the document open.
            result = false;
            break;
        }

        return result;
    }

    /**
     * Saves the document in the background, asking for a location only if
     * it is not attached to a file yet.
     *
     * @param document document to be saved.
     */
    public void save(RecentAction document) {
        // Writes in the background. The outcome is visible only through the document's state and
        // log.
        saveDocument(document, false, true);
    }

    /**
     * Saves the given document, presenting the user with a save location
     * selection as needed, or allowing them to skip choice in case the document
     * already has an associated location.
     *
     * @param document       document to be saved.
     * @param forceSaveAs    flag indicating whether the save location dialog
     *                       should be shown regardless of whether the file has
     *                       been previously attached to a file.
     * @param asyncMode      true in case the file should be written in a
     *                       background thread after this method has returned.
     * @return true if the document was saved successfully, or the background
     *         save was started.
     */
    public boolean saveDocument(RecentAction document,
                                boolean forceSaveAs, boolean asyncMode) {

        String filePath = document.getFilePath();
        // Checked before the save dialog, so a document that cannot be saved never prompts.
        if (!document.canSave()) {
            return false;
        }
        final String finalFile;
        // No need for a dialog box if the document is already attached
        // to a known saved location
        if (filePath == null || !document.isFileBacked() || forceSaveAs) {
            // Shown for a document without a path, one not backed by a file, or when forced.
            // Cancelling returns false.
            File file = chooseSaveFile(document);
            if (file == null) {
                return false;
            }
            finalFile = file.getPath();
        } else {
            finalFile = filePath;
        }

        final String finalScript;
        try {
            // The text is read on the calling thread before any background write starts, so the
            // writer thread never reads from the document.
            finalScript = document.getScriptText();
        } catch (Exception err) {
            document.logError("Failed to serialize script", err);
            return false;
        }

        Callable caller = () -> {

            // A null script counts as a failed save and is not logged.
            if (null == finalScript) {
                return false;
            }

            // Path, file-backed and dirty state change only after writeFile reports success. In
            // async mode these setters run on the save thread, not the display thread.
            if (document.writeFile(finalFile, finalScript)) {
                // Mark as file document in case this was previously a new one
                document.setFileBacked(true);
                document.setFilePath(finalFile);
                // Clear modified state based on saved script
                document.setDirty(false);
                return true;
            }
            return false;
        };

        // Document serialization happens here but writing can be async
        if (asyncMode) {
            NamedThread asyncSaveRunner = new NamedThread(() -> {
                try {
                    caller.call();

                } catch (Exception err) {
                    document.logError("Failed to save script", err);
                }
            }, "DataTool::saveScript");
            asyncSaveRunner.start();
            // True only means the write was started. A false result from the write is dropped, and
            // an exception reaches only logError.
            return true;
        }

        try {
            // The callable returns a Boolean on every path, so the cast holds.
            return (Boolean) caller.call();
        } catch (Exception e) {
            document.logError("Failed to save script", e);
        }
        return false;
    }

    /**
     * Saves the document to a user-selected location.
     *
     * @param document document to be saved.
     */
    public void saveAs(RecentAction document) {
        // Always shows the location dialog, then writes in the background.
        saveDocument(document, true, true);
    }

    /**
     * Asks the user whether and how to save the unsaved changes of the document.
     *
     * @return the chosen SaveChoice
     */
    public SaveChoice askSaveChoice(RecentAction document) {
        if (document instanceof org.eclipse.swt.widgets.Control) {
            final Control docInstance = (Control) document;
            if (WidgetUtils.findTabItem(docInstance) == null) {
                // A document outside any tab is closed without asking, and its changes are
                // dropped.
                return SaveChoice.DO_NOT_SAVE;
            }

            // Bring the document forward before the dialog opens
            WidgetUtils.bringToFront(docInstance);
            if (Platform.isMac()) {
                docInstance.setFocus();
            }

            // Unsaved query documents are offered to be saved as a query
            if (Strings.isNullOrEmpty(document.getFilePath())
                    && document instanceof QueryDocument) {
                // Only a query document without a file path is offered a save as query. With a
                // path it gets the normal file prompt.
                return PromptDialogs
                        .askSaveQuery(document.getShell(), "query");
            }
            return PromptDialogs
                    .askSaveFile(document.getShell(), document.getDisplayName());
        } else {
            // Non-control documents never prompt, so canClose then returns true.
            return SaveChoice.DO_NOT_SAVE;
        }
    }

    /**
     * Obtains the handler associated with the live shell.
     *
     * @param parentShell window to return the handler for.
     * @return the handler, or null if the shell is disposed.
     */
    public MainMenuBuilder getHandler(Shell parentShell) {
        if (WidgetUtils.isDisposed(parentShell)) {
            return null;
        }
        // Also null for a shell that was never registered. Stored values are MainMenuBuilder
        // instances.
        return (MainMenuBuilder) shellHandlers.get(parentShell);
    }

    /**
     * Obtains all handlers of this instance.
     *
     * @return the handlers of all windows.
     */
    public Collection getHandlers() {
        // A live view of the map's values, so later changes to shellHandlers show through it.
        return shellHandlers.values();
    }

    /**
     * Shuts down the app controller and refreshes the editors.
     */
    private void closeSession() {
        if (actionHandler != null) {
            actionHandler.shutdown();
        }
        // Editors are refreshed even when there is no controller to shut down.
        refreshEditors();
    }

    /**
     * Opens an IntelliShell script task in the focused tab folder.
     */
    public void runScriptAction() {
        runScriptAction(tabHost.getFocusedFolder());
    }

    /**
     * Opens an IntelliShell script task for the items selected in the
     * connection tree.
     */
    public void runScriptAction(
            DockTabFolder folder) {
        Object connection = null;
        ConnectionTree connectionTree = navigator.getConnectionTree();
        if (connectionTree.hasSelection()) {
            runScriptWith(connectionTree.collectExportItems(), folder);
        } else {
            // Null sends runScriptWith straight to the new script dialog.
            runScriptWith((List) null, folder);
        }
    }

    /**
     * Opens an IntelliShell script task for the given sources, asking for a
     * new source if none of them fits.
     *
     * @param listObjects selected items to run the script on.
     * @param tabFolder   the target folder.
     */
    public void runScriptWith(List listObjects,
            DockTabFolder tabFolder) {
        // The feature check comes first. Without the feature, no dialog is shown and no tab is
        // opened.
        if (!AppInfo.checkFeature(getShell(),
                Feature.INTELLISHELL_SCRIPT_TASK)) {
            return;
        }
        List listScripts = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(listObjects)) {
            // Every element must be a ScriptSource, or this loop throws ClassCastException. Only
            // database and collection sources are kept.
            for (ScriptSource o : (List<ScriptSource>) listObjects) {
                if (o instanceof DatabaseScriptSource
                        || o instanceof CollectionScriptSource) {
                    listScripts.add(o);
                }
            }
        }
        // Without a usable selection, ask for a new source
        if (CollectionUtils.isEmpty(listObjects)
                || CollectionUtils.isEmpty(listScripts)) {
            // Also reached when items were selected but none is a database or collection source.
            // The dialog adds exactly one source.
            NewScriptDialog dialog = new NewScriptDialog(tabFolder.getShell(),
                    null);
            // Any result other than OK, including closing the dialog, aborts without opening a
            // tab.
            if (!(Window.OK == dialog.open())) {
                return;
            } else {
                listScripts.add(dialog.getScriptSource());
            }
        }
        openIntelliShellScriptTab(listScripts, tabFolder);
    }

    /**
     * Starts an export from the focused tab folder.
     */
    public void runExportAction() {
        resolveServerConnection(tabHost.getFocusedFolder());
    }

    /**
     * Starts an export: of the connection tree selection if there is one,
     * else of the selected tab's results or through the export wizard.
     *
     * @param folder  the target folder.
     */
    public void resolveServerConnection(
            DockTabFolder folder) {
        TabManager tabManager = folder.getOwner();
        TabContent selected = tabManager.getSelectedContent();

        ConnectionTree srctree = navigator.getConnectionTree();
        // A busy state also routes to the tree export, even with nothing selected there.
        if (srctree.hasSelection() || busy) {
            srctree.exportSelectedConnections();
            return;
        }

        // Content that handles duplicate collections exports its own results instead of going
        // through the wizard.
        if (selected instanceof DuplicateCollectionListener) {
            ((DuplicateCollectionListener) selected).exportResults();
        } else {
            final ExportSettings settings = new ExportSettings();
            final ExportTaskWizard wizard = new ExportTaskWizard(folder.getShell(),
                    settings, Set.of(ItemType.EXPORT));

            int rc = wizard.open();
            if (rc == Window.OK) {
                exportRowsTo(settings.getSources(), settings.getTarget(),
                        "T3WizardDialog", folder);
            } else if (rc != Window.CANCEL) {
                // Any return code other than OK or CANCEL means the wizard produced a task loader,
                // which is opened as an export task tab.
                TaskLauncher.getInstance().openExportIn(tabManager,
                        (ExportTask) wizard.getTaskLoader());
            }
        }
    }

    /**
     * Opens the task type dialog for the main window.
     */
    public void showExportDialog() {
        showExportDialog(getShell());
    }

    /**
     * Lets the user choose a task type and starts the chosen export, script
     * or import task.
     *
     * @param parent - parent shell
     */
    public static void showExportDialog(Shell parent) {
        // The folder comes from the given shell's tab manager, but the actions run on the
        // AppWindow singleton.
        DockTabFolder folder =
                TabManager.getManagerForShell(parent).getFocusedFolder();
        ItemTypeDialog dialog = new ItemTypeDialog(parent);
        if (Window.OK == dialog.open()) {
            ItemType type = dialog.getChosenType();
            if (type.equals(ItemType.EXPORT)) {
                AppWindow.getInstance().resolveServerConnection(folder);
            } else if (type.equals(ItemType.INTELLISHELL_SCRIPT)) {
                AppWindow.getInstance().runScriptAction(folder);
            } else {
                // Every type other than export and script is treated as an import.
                AppWindow.getInstance().runImportAction(type, folder);
            }
        }
    }

    /**
     * Opens the tab for the given import type, using the given target if one
     * is provided.
     *
     * @param importType type of import to use.
     * @param target     target to import into, or null.
     * @param tabFolder   target tab folder to open in.
     * @return false if the shell is disposed or the tab was not opened.
     */
    public boolean runImport(ItemType importType, NodeTarget target,
                             DockTabFolder tabFolder) {
        if (getShell().isDisposed()) {
            return false;
        }

        Connection3 targetConnection;
        String databaseName;
        String collectionName;
        // Types whose open method returns nothing always report true, as does the default branch.
        boolean executed = true;
        ConnectionTree connTree = navigator.getConnectionTree();
        // Computed for every type but used only by migration to SQL, reschema and data masking. It
        // may be null.
        Pair<Connection3, List<Pair<String, String>>> grouping =
                connTree.groupSelectionByConnection();

        // Without a target the connection is null and both names are empty strings, not null.
        targetConnection = target == null ? null
                : (Connection3) target.connection;
        UUID targetUuid = targetConnection == null ? null
                : targetConnection.getId();
        databaseName = target == null ? "" : (String) target.databaseName;
        collectionName = target == null ? "" : (String) target.collectionName;
        switch (importType) {
        case JSON_IMPORT:
            openJsonImportTab(targetConnection, databaseName, collectionName, tabFolder);
            break;
        case CSV_IMPORT:
            openCsvImportTab(targetConnection, databaseName, collectionName, tabFolder);
            break;
        case COLLECTION_IMPORT:
            openCollectionImportTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case SQL_IMPORT:
            executed = openSqlImportTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case MIGRATION_FROM_SQL:
            executed = openMigrationFromSqlTab(targetUuid, databaseName,
                    tabFolder);
            break;
        case MIGRATION_TO_SQL:
            // Use the collections selected in the connection tree
            List<Pair<String, String>> collectionsBySource = Collections.emptyList();
            if (grouping != null) {
                collectionsBySource = grouping.getSecond();
            }

            executed = openMigrationToSqlTab(targetConnection, collectionsBySource,
                    tabFolder);
            break;
        case BSON_ARCHIVE_IMPORT:
            openBsonArchiveImportTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case BSON_FOLDER_IMPORT:
            // Only the connection id is passed. Database and collection names are not used for
            // this type.
            openBsonFolderImportTab(new ImportLocation("",
                    targetUuid), tabFolder);
            break;
        case DCS:
            List<DataSourceNode> repoNodes = connTree.getSelectedItems();
            // A node is passed only when exactly one item is selected, otherwise null.
            DataSourceNode selectedNode =
                    repoNodes.size() == 1 ? repoNodes.get(0) : null;
            executed = openDcsTab(targetConnection, selectedNode, tabFolder);
            break;
        case RESCHEMA:
            // From selection, just take the first selected collection.
            if (grouping == null
                    || (grouping != null && grouping.getSecond().isEmpty())) {
                executed = openReschemaTab(targetConnection, databaseName,
                        collectionName, tabFolder);
            } else {
                // Pairs hold (database, collection), as built for data masking below. Only the
                // first selected pair is used.
                executed = openReschemaTab(
                        targetConnection, grouping.getSecond().get(0).getFirst(),
                        grouping.getSecond().get(0).getSecond(), tabFolder);
            }
            break;
        case DATA_MASKING:
            // Default to no connection, empty collection list
            Connection3 selectedConnection = null;
            // Mutable because the target branch adds to it.
            List<Pair<String, String>> collections = new ArrayList<>();
            // Use the connection tree selection if any
            if (connTree.hasSelection()) {
                if (grouping != null) {
                    selectedConnection = grouping.getFirst();
                    collections = grouping.getSecond();
                } else {
                    // Without a grouping, only the first selected node's connection is used and
                    // the collection list stays empty.
                    List<DataSourceNode> nodes = connTree
                            .getSelectedItems();
                    if (!nodes.isEmpty()) {
                        selectedConnection = nodes.get(0).getConnection();
                    }
                }
            } else if (target != null) {
                // Reached only when the tree has no selection.
                selectedConnection = (Connection3) target.connection;
                collections.add(Pair.create((String) target.databaseName,
                        (String) target.collectionName));
            }

            executed = openDataMaskingTab(selectedConnection, collections, tabFolder);
            break;
        // Types not listed, for example EXPORT, open nothing but still return true.
        default:
            break;
        }

        return executed;
    }

    /**
     * Runs the specified import action in the focused tab folder.
     *
     * @param importType the type of import to run.
     * @return true if import was executed.
     */
    public boolean runImportAction(ItemType importType) {
        return runImportAction(importType, tabHost.getFocusedFolder());
    }

    /**
     * Runs the specified import action, importing into the connection tree
     * selection or, without one, into the collection of the current collection tab.
     *
     * @param importType the type of import to run.
     * @param tabFolder   the folder to open tab in.
     * @return true if import was executed.
     */
    public boolean runImportAction(ItemType importType,
            DockTabFolder tabFolder) {
        if (getShell().isDisposed()) {
            return false;
        }
        final TabComposite prototype = getOrCreate(tabFolder.getOwner());

        ConnectionTree connTree = navigator.getConnectionTree();
        NodeTarget importTarget;
        // The current tab is consulted only when the tree has no selection and busy is false.
        if (!connTree.hasSelection() && !busy) {
            // Exact class match, so subclasses of CollectionTab do not supply a target and fall
            // back to the tree.
            if (prototype != null && ((Object) prototype).getClass().equals(CollectionTab.class)) {
                if (prototype.isOptionBlocked(importType.getDescription())) {
                    // A blocked option stops the import before any tab opens.
                    return false;
                }
                importTarget = new NodeTarget(prototype.getConnection(),
                        prototype.getDatabaseName(),
                        prototype.getDefaultCollectionName());
            } else {
                importTarget = connTree.getSelectionTarget();
            }
        } else {
            importTarget = connTree.getSelectionTarget();
        }

        return runImport(importType, importTarget, tabFolder);
    }

    /**
     * Shows the import wizard for the focused tab folder.
     */
    void showImportActive() {
        showImportWizard(tabHost.getFocusedFolder());
    }

    /**
     * Shows the import wizard and runs the chosen import.
     *
     * @param tabFolder  target folder.
     */
    void showImportWizard(
            DockTabFolder tabFolder) {
        final ImportOptions options = new ImportOptions();
        final ExportTaskWizard wizard = new ExportTaskWizard(tabFolder.getShell(), options,
                Set.of(ItemType.JSON_IMPORT, ItemType.CSV_IMPORT, ItemType.SQL_IMPORT,
                        ItemType.BSON_ARCHIVE_IMPORT,
                        ItemType.BSON_FOLDER_IMPORT,
                        ItemType.COLLECTION_IMPORT));

        ConnectionTree tree = navigator.getConnectionTree();
        // Read before the wizard opens, because the selection may change while it is shown.
        boolean hasSelection = tree.hasSelection();
        int rc = wizard.open();
        if (rc == Window.OK) {
            ImportChoice choice = options.getResult();
            // Keep the selection the tree had before the wizard was opened
            if (!tree.hasSelection() && hasSelection) {
                NodeTarget target = tree.getSelectionTarget();
                // Calls runImport directly, which skips the collection-tab fallback and its
                // blocked-option check in runImportAction.
                runImport(choice.getTaskType(), target, tabFolder);
            } else {
                runImportAction(choice.getTaskType(), tabFolder);
            }
        } else if (rc != Window.CANCEL) {
            // Any return code other than OK or CANCEL applies the wizard's task loader to the
            // folder's tab manager.
            wizard.getTaskLoader().apply(tabFolder.getOwner());
        }
    }

    /**
     * Updates the cascade menus of the given window.
     *
     * @param window window to display items for.
     * @param enabled item enablement flag.
     */
    private void updateToolbarState(Shell window, boolean enabled) {
        MainMenuBuilder bar = getHandler(window);
        if (bar == null) {
            return;
        }

        // The second flag needs both enabled and more than one tab in the focused folder.
        bar.setCascadeMenusEnabled(enabled, enabled && hasMultipleItems());
    }

    /**
     * Checks whether the focused tab folder of the main window holds more than one tab.
     *
     * @return true if the tab folder is not disposed and contains more than one tab.
     */
    private boolean hasMultipleItems() {
        // Always reads the main shell's tab manager, whichever window updateToolbarState was
        // called for.
        TabManager tabManager =
                TabManager.getManagerForShell(parentShell);
        if (tabManager == null) {
            return false;
        }

        DockTabFolder lastFolder = tabManager.getFocusedFolder();
        if (WidgetUtils.isDisposed(lastFolder)) {
            return false;
        }

        // A single tab gives false.
        return lastFolder.getItemCount() > 1;
    }

    /**
     * Enables the toolbar items on the main toolbar.
     */
    public void enableToolbarItems() {
        // This method only turns items on.
        getToolbar().setSaveEnabled(true);
        getToolbar().setOpenSqlEnabled(true);
        getToolbar().setOpenTasksEnabled(true);
        getToolbar().setSaveQueryEnabled(true);
        getToolbar().setLoadQueryEnabled(true);
        getToolbar().setMapReduceEnabled(true);
    }

    /**
     * @return the main window toolbar.
     */
    MainMenuBuilder getToolbar() {
        return mainMenu;
    }

    /**
     * Opens the about dialog.
     *
     * @param parent the parent shell
     */
    void showInfoDialog(Shell parent) {
        new AboutDialog(parent, AppInfo.getInstance().getEdition()).open();
    }

    public boolean isMainShell(Shell shell) {
        // Identity comparison against the main shell.
        return shell == parentShell;
    }

    /*
     * The apply*State methods set the menu options of the given window,
     * enable the main toolbar for the main window and refresh the cascade menus.
     */

    public void applyEditingState(Shell window) {
        // This needs a live, registered window, because the handler from getHandler is used
        // without a null check. The same holds for the other apply*State methods except applyState
        // and applyStateWithExtras.
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption01().enableOption02().enableOption03()
                .enableOption05().enableOption06().enableOption07()
                .enableOption08().enableOption10());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyReadOnlyState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption01().enableOption02().enableOption03()
                .enableOption06().enableOption07().enableOption08());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyLimitedState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions()
                        .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Grants the same options as applyLimitedState and applyExecState.
     */
    public void applyViewState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions()
                        .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyState(Shell window, boolean filtered,
            boolean restricted) {

        MainMenuBuilder handler = getHandler(window);
        if (handler == null) {
            return;
        }
        ComponentOptions options = new ComponentOptions()
                .enableOption03().enableOption10()
                .enableOption09();
        if (filtered) {
            options = options
                    .enableOption08();
        }
        if (restricted) {
            options = options.enableOption14();
        }
        handler.applyPermissions(options);
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    private void applyEmptyState(Shell window) {
        MainMenuBuilder handler = getHandler(window);
        // Grants no options, yet the main toolbar and cascade menus are still enabled below.
        handler.applyPermissions(new ComponentOptions());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Applies the menu options of the given window, with extra options when
     * the flag is set.
     *
     * @param window window that is focused next.
     * @param connected true to enable the extra options.
     */
    public void applyStateWithExtras(Shell window,
            boolean connected) {
        MainMenuBuilder handler = getHandler(window);
        ComponentOptions options = new ComponentOptions()
                .enableOption03().enableOption09()
                .enableOption06().enableOption11();
        if (connected) {
            options.enableOption14();
            options.enableOption08();
        }
        if (null != handler) {
            handler.applyPermissions(options);
        }
        // The toolbar and cascade menus are updated even when no handler is registered, since
        // updateToolbarState checks for itself.
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyAdvancedState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions().enableOption04()
                .enableOption09()
                .enableOption08().enableOption14().enableOption10());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyNoEditState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption03().enableOption08());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyExecState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyOnlyShowState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions().enableOption03());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Grants the same single option as applyOnlyShowState.
     */
    public void applyHideState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions().enableOption03());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }
}
