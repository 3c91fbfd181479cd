package t3.eldanex.gui;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.validator.ValidatorSupport;
import t3.eldanex.gui.index.IndexStatus;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.state.CopyOperation;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.CopyOptionsDialog;
import t3.utils.export.DuplicateMode;
import t3.utils.export.NameConflictDialog;
import t3.utils.export.TargetMode;
import t3.utils.export.InsertMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.SourceCollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.ViewNode;
import app.utils.connman.Connection3;
import t3.utils.progress.ProgressTask;
import t3.utils.progress.ProgressTaskFlag;
import t3.utils.progress.ProgressTaskRunner;
import t3.utils.MongoNameValidator;
import t3.utils.TextUtils2;
import t3.utils.ThrowableMessages;
import t3.utils.CopyCanceledException;
import t3.utils.docsview.ConnectListener;
import t3.utils.tasks.exec.TaskExecutor;
import t3.utils.tasks.index.copy.IndexCopyTask;
import t3.utils.tasks.index.copy.IndexCopyProcessor;

public final class AppWindow implements CopyOperation
{
    private AppController actionHandler;

    Sidebar navigator;

    final Shell parentShell;

    private void replaceDatabaseAndCopy(ConnectionNode connection, ExportTarget exportTarget,
        DatabaseNode sourceDB, LazyValue mainTask) throws Exception
    {
        String srcDb = sourceDB.getName();
        List<DatabaseNode> deleted =
            Arrays.asList(new DatabaseNode[] { connection.findMember(srcDb) });
        // Drops the database with the source's name on the target connection, then lists the names
        // again. join blocks until both steps are done. The copy goes ahead only if the name is no
        // longer listed.
        boolean deletion =
                CompletableFuture.runAsync(() -> connection.getConnection().getDatabase(srcDb).drop())
                        .thenApply(
                            v -> !connection.getConnection().getDatabaseNames(true).contains(srcDb))
                        .join();
        if (deletion) {
            // syncExec is called from a pool thread and joined, so the tree has dropped the old
            // node before the copy builds a new one.
            CompletableFuture.runAsync(() -> WidgetUtils.syncExec(() -> refreshDatabases(deleted)))
                    .join();
            String newDatabaseName =
                this.getDatabaseName(connection.getConnection(), exportTarget.getName());
            copyDatabase(sourceDB, new DatabaseNode(newDatabaseName, connection), mainTask);
        } else {
            throw new Exception("The target database wasn't deleted.");
        }
    }

    private void copyIntoNewDatabase(ConnectionNode connection, ExportTarget exportTarget,
        DatabaseNode sourceDB, LazyValue mainTask) throws Exception
    {
        String newDatabaseName = this.getDatabaseName(connection.getConnection(),
            exportTarget.getName());
        copyDatabase(sourceDB, new DatabaseNode(newDatabaseName, connection), mainTask);
    }

    /**
     * Names are listed one per line, each in brackets: two databases a and b give "[a]\n[b]". The
     * verb follows the count.
     */
    private void showEmptySourceWarning(List<DatabaseNode> emptyDatabases)
    {
        var databases =
            emptyDatabases.stream().map(db -> db.getName()).collect(Collectors.joining("]\n[",
                "[", "]"));
        var isAre = emptyDatabases.size() == 1 ? " is" : " are";
        var database = TextUtils2.pluralize("database", emptyDatabases.size() == 1);
        MessageDialogs.showWarning(this.parentShell, "Copy/Paste operation",
            "Operation can't be executed, as " + database + isAre + " empty: \n" + databases);
    }

    /**
     * Progress counts finished child tasks. When the task finishes, the target connection is
     * revealed in the tree on the UI thread.
     */
    private ProgressTask createCopyProgressTask(Map.Entry<ExportTarget, DatabaseNode> exportMapping,
        Connection3 connection, String id)
    {
        var target = exportMapping.getKey();
        var source = exportMapping.getValue();
        var targetDb = connection.getConfig().getName();
        return navigator.getTaskRunner().newTask().title("Copy Database") //$NON-NLS-1$
                .flags(ProgressTaskFlag.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                .description(
                    new StyledString("Source DB: ") //$NON-NLS-1$
                            .append(source.getStyledLabel()).append(" @ ").append(id), //$NON-NLS-1$
                    new StyledString("Target DB: ") //$NON-NLS-1$
                            .append(target.getName()).append(" @ ").append(targetDb)) //$NON-NLS-1$
                .onFinish(s -> {
                    WidgetUtils.syncExec(() -> getController().revealConnection(connection, null));
                    return null;
                }).build();
    }

    private String getDatabaseName(Connection3 targetConnection, String seedDBName)
        throws Exception
    {
        // Both arguments are required, and the target must be connected.
        if (targetConnection == null || seedDBName == null) {
            throw new IllegalArgumentException();
        }
        if ((targetConnection == null) || !targetConnection.isConnected()) {
            throw new Exception("Currently not connected");
        }

        // The name comes from the handle the connection returns for the seed name, fetched on a
        // pool thread and joined.
        return ((MongoDatabase) CompletableFuture
                .supplyAsync(() -> targetConnection.getDatabase(seedDBName)).join()).getName();
    }

    private Map<ExportTarget, DatabaseNode> mapTargetNames(List<DatabaseNode> copyFrom,
        Connection3 paste2Connection) throws CopyCanceledException
    {
        // oneMany tells the dialog that more than one database is being copied.
        boolean oneMany = copyFrom.size() > 1;
        boolean applyToAll = false;
        boolean isMongoWrapper = true;
        // A HashMap does not keep the order of copyFrom.
        Map<ExportTarget, DatabaseNode> exportMapping = new HashMap<>();
        var existingDbs = paste2Connection.getDatabaseNames(isMongoWrapper);
        ExportTarget carry = null;
        for (DatabaseNode node : copyFrom) {
            if (existingDbs.contains(node.getName())) {
                // Once "apply to all" is chosen, later clashing databases reuse the carried mode
                // and enabled flag, each under its own source name, with no further prompt.
                if (applyToAll && carry != null) {
                    exportMapping.put(
                        new ExportTarget(this, node.getName(), carry.getMode(), carry.isEnabled()),
                        node);
                    continue;
                }
                // Names already assigned in this batch are passed to the validator, so two sources
                // cannot be given the same new name.
                Set<String> carried = exportMapping.keySet().stream().map(t -> t.getName())
                        .collect(Collectors.toSet());
                var result =
                    this.promptTargetName(paste2Connection, node.getName(), node.getConnection(),
                        oneMany, carried);
                // An empty result skips this database; it stays out of the map and leaves
                // applyToAll and carry as they were.
                if (result.isPresent()) {
                    applyToAll = result.get().isEnabled();
                    carry = result.get();
                    exportMapping.put(result.get(), node);
                }
            } else {
                // A name not yet on the target is copied as a new database under the same name.
                exportMapping.put(
                    new ExportTarget(this, node.getName(), TargetMode.CREATE_NEW_TARGET, false),
                    node);
            }
        }
        return exportMapping;
    }

    private Optional<ExportTarget> promptTargetName(Connection3 paste2Connection,
        String sourceName, Connection3 copyFromConnnection, boolean oneMany, Set<String> carried)
        throws CopyCanceledException
    {
        var existingDbs = paste2Connection.getDatabaseNames(false);
        var dialog = new NameConflictDialog(this.parentShell,
            "Database with the name [" + sourceName + "] already exists. Add database as a:",
            "Copy_of_" + sourceName, buildNameValidator(existingDbs, carried), sourceName,
            copyFromConnnection.getConfig().getName(),
            paste2Connection.getConfig().getName(), oneMany);
        // A CopyCanceledException from the prompt ends the whole mapping, and nothing is returned.
        int option = dialog.open();
        if (option == Window.OK) {
            // Only CREATE_NEW_TARGET uses the name typed in the dialog; every other mode keeps the
            // source name.
            if (dialog.getTargetMode() == TargetMode.CREATE_NEW_TARGET) {
                return Optional.of(new ExportTarget(this, dialog.getValue(),
                    TargetMode.CREATE_NEW_TARGET, dialog.isApplyToAll()));
            }
            return Optional.of(new ExportTarget(this, sourceName, dialog.getTargetMode(),
                dialog.isApplyToAll()));
        } else if (option == 9) {
            return Optional.empty();
        } else if (option == 7 || option == Window.CANCEL) {
            throw new CopyCanceledException("Database copy/Paste operation canceled by user");
        }
        return Optional.empty();
    }

    private Function<String, Optional<String>> buildNameValidator(List<String> existingDbs,
        Set<String> carried)
    {
        return new Function<String, Optional<String>>() {

            @Override
            public Optional<String> apply(String name)
            {
                // An existing or already assigned name is rejected before the syntax check. An
                // empty Optional means the name is valid, and several syntax errors are joined one
                // per line.
                if (existingDbs.contains(name) || carried.contains(name)) {
                    return Optional.of("This name already exists.");
                }
                List<String> errors;
                errors = MongoNameValidator.validateDatabaseName(name);
                if (errors.isEmpty())
                    return Optional.empty();
                else
                    return Optional.of(String.join("\n", errors));
            }};
    }

    void copyDatabase(DatabaseNode from, DatabaseNode to, LazyValue mainTask)
    {
        if (from == null || to == null)
            return;
        if (from.getConnection() == null || to.getConnection() == null)
            return;
        // Copying onto the same name on the same server is refused.
        if (from.getName().equals(to.getName())
                && from.getConnection().isSameServer(to.getConnection())) {
            MessageDialogs.showError(this.getShell(), "Copy Collections",
                "Cannot copy database '" + from.getName() + "' onto itself.");
            return;
        }
        from.getConnection().loadCollectionNames(from.getName(), exc -> {
            // The callback may run after the window is closed and off the UI thread, so it checks
            // disposal first and moves UI work into asyncExec.
            if (this.getShell().isDisposed()) {
                return;
            }
            if (exc != null) {
                this.getShell().getDisplay()
                        .asyncExec(() -> MessageDialogs.showError(this.getShell(),
                            "Copy Database", "Failed to read source collection names", exc));
                return;
            }

            this.getShell().getDisplay().asyncExec(() -> {
                ConnectionTree connectionTree = this.navigator.getConnectionTree();
                // Parents are refreshed before the database node itself, so the tree loads the
                // collection and view names that were just read.
                from.forEachFolder(connectionHost -> {
                    if (!(WidgetUtils.isDisposed(
                        connectionTree.getTreeViewer().getTree())))
                        connectionTree.getTreeViewer().refresh(connectionHost, true);
                });
                connectionTree.getTreeViewer().refresh(from, true);

                List<CollectionNode> collsAndViews = new ArrayList<>();
                collsAndViews.addAll(from.getCollectionItems());
                List<ViewNode> views = from.getSystemCollectionItems();
                // Only views flagged to travel with collections join the collection jobs; views
                // from getViewsToCreate are passed separately.
                for (ViewNode vn : views) {
                    if (vn.isCopiedWithCollections())
                        collsAndViews.add(vn);
                }

                copyCollectionsWithOptions(collsAndViews, from.getViewItems(), to, true,
                    mainTask);
            });
        });

    }

    /**
     * Duplicates the selected collection within its own database.
     */
    void copySelectedDatabase()
    {
        // Only the first selected item is used; views are ignored, and the copy goes into the
        // collection's own database without validators.
        TreeItem sel[] = this.navigator.getConnectionTree().getSelectedItems();
        if (sel == null || sel.length == 0)
            return;

        Object node = sel[0].getData();
        if (node instanceof CollectionNode) {
            if (node instanceof ViewNode)
                return;
            CollectionNode collNode = (CollectionNode) node;

            // Create a list containing the currently selected collection
            List<CollectionNode> selCollOrView =
                new ArrayList<CollectionNode>();
            selCollOrView.add(collNode);

            this.copyCollectionsWithOptions(selCollOrView, null, collNode.getDatabase(), false,
                LazyValue.empty());
        }
    }

    void copyCollectionsIntoDatabase(List<CollectionNode> selectedCollections,
        ConnectionNode targetDatabase)
    {
        if (selectedCollections == null || targetDatabase == null
                || selectedCollections.isEmpty()) {
            return;
        }

        // The list of target names grows as missing databases are created, so each missing name is
        // created only once.
        List<String> targetDbNames = targetDatabase.getMembers().stream().map(db -> db.getName())
            .collect(Collectors.toList());
        Set<String> selectedDbNames =
            selectedCollections.stream().map(c -> c.getDatabaseName()).collect(Collectors.toSet());
        selectedDbNames.forEach(sdb -> {
            if (!targetDbNames.contains(sdb)) {
                // create the missing database on the target connection
                this.onDatabaseCreated(targetDatabase, sdb);
                targetDbNames.add(sdb);
            }
        });

        // Every collection goes into the target database named after the first selection's
        // database. Databases for the other selections are only created.
        var targetDatabaseNode =
            targetDatabase.findMember(selectedCollections.get(0).getDatabaseName());

        this.copyCollections(selectedCollections, null, targetDatabaseNode);

    }

    /**
     * 
     * @param copyFrom
     *     selected collections to be copied
     * @param views
     *     views to be created in the target database, or null
     * @param copyTo
     *     the target database into which the collections are copied
     * @return
     *     true if the copy was started, false if copying was cancelled or failed
     */
    boolean copyCollections(List<CollectionNode> copyFrom,
        List<ViewNode> views, DatabaseNode copyTo)
    {
        return copyCollectionsWithOptions(copyFrom, views, copyTo, true, LazyValue.empty());
    }

    boolean copyCollectionsWithOptions(List<CollectionNode> copyFrom,
        List<ViewNode> views, DatabaseNode copyTo, boolean copyDocValidatorVal,
        LazyValue mainTask)
    {
        // Returns false when the target is null or read-only, when a source connection is closed,
        // when reading the sources fails, or when the user declines the validator warning. True
        // only means the copy was scheduled.
        if (copyTo == null || copyTo.isReadOnly()) {
            return false;
        }

        if (copyFrom != null) {
            for (CollectionNode collectionNode : copyFrom) {
                if (collectionNode.getConnection() == null
                        || !collectionNode.getConnection().isConnected()) {
                    MessageDialogs.showError(this.getShell(), "Copy Collections",
                        "Source connection has been closed");
                    return false;
                }

            }

            boolean anyExists;
            try {
                // collectionExists is true only for sources with a validator, so the warning below
                // appears only when at least one source carries a validator and the target cannot
                // take it.
                anyExists = copyFrom.stream().anyMatch(c -> {return collectionExists(c);});
            } catch (Exception e) {
                MessageDialogs.showError(this.getShell(), "Copy Collections / Views",
                    "Failed to access source collections", e);
                return false;
            }

            // The negated check has false as its fallback, so no warning appears when the fallback
            // is used.
            if (anyExists &&
                    (Boolean)ValidatorSupport.getOrDefault(
                    () -> !ValidatorSupport.canCopyValidatorsToDatabase(copyTo.getConnection(),
                                            copyTo.getName()), false)) {
                if (!MessageDialogs.confirmWithKey(this.getShell(),
                    "Copy Collection", "Please note that document validator "
                            + "will not be copied.",
                    "CopyCollectionsWithoutDocumentValidator")) {
                    return false;
                }
            }

        }

        // The inputs are copied into new lists before the async callback reads them.
        List<CollectionNode> toCopy = new ArrayList<>();
        List<ViewNode> toCopyViews = new ArrayList<>();
        if (copyFrom != null) {
            toCopy.addAll(copyFrom);
        }
        if (views != null)
            toCopyViews.addAll(views);

        copyTo.getConnection().loadCollectionNames(copyTo.getName(), exc -> {
            if (this.getShell().isDisposed()) {
                return;
            }
            if (exc != null) {
                this.getShell().getDisplay().asyncExec(
                    () -> MessageDialogs.showError(this.getShell(), "Copy Collections / Views",
                        "Failed to read target collection/view names", exc));
                return;
            }

            this.getShell().getDisplay().asyncExec(() -> {
                ConnectionTree connectionTree = this.navigator.getConnectionTree();
                copyTo.forEachFolder(connectionHost -> {
                    if (!(WidgetUtils.isDisposed(
                        connectionTree.getTreeViewer().getTree())))
                        connectionTree.getTreeViewer().refresh(connectionHost, true);
                });

                try {
                connectionTree.getTreeViewer().refresh(copyTo, true);
                }
                catch (Exception e1) {
                    Logger.error(e1);
                }

                // Views are created only when the collection jobs were not cancelled in a dialog.
                if (runCopyJobs(toCopy, copyTo, copyDocValidatorVal, mainTask)) {
                    copyViews(toCopyViews, copyTo, mainTask);
                }
            });
        });

        return true;
    }

    public void copyIndexes(List<SourceCollectionNode> copyFrom, IndexTargetNode copyTo)
    {
        if ((copyFrom == null) || copyFrom.isEmpty() || (copyTo == null)) {
            return;
        }

        // A set drops index specs that are identical across several sources.
        Set<Document> srcIndexInfos = new HashSet<>();

        try {
            for (SourceCollectionNode source : copyFrom) {
                Connection3 c3 = source.getConnection();

                // A closed source connection stops the whole operation with an error dialog before
                // any copy is set up.
                if (c3.isClosed()) {
                    throw new IllegalStateException("Source connection was closed.");
                }

                String srcDbName = source.getDatabaseName();
                String srcDbColName = source.getCollectionName();
                MongoCollection<Document> sourceColl = c3.getMongoClient().getDatabase(srcDbName)
                    .getCollection(srcDbColName);

                sourceColl.listIndexes().into(srcIndexInfos);
            }
        } catch (Exception e1) {
            MessageDialogs.showError(this.getShell(), "Failed to acquire index info.", e1);
            return;
        }

        final IndexCopyTask copyTask =
            new IndexCopyTask(copyTo.getConnection(),
                copyTo.getDatabaseName(), copyTo.getCollectionName(), InsertMode.ABORT);
        final IndexCopyProcessor indexCopier = copyTask.getProcessor();

        // validate source list
        if (!indexCopier.validateSources(copyFrom, copyTo.getIndexNodes(),
                msg -> MessageDialogs.showWarning(getShell(), "Process failed.", msg))) {
            return;
        }

        // Keeps only the selected index names that are applicable to the target. Each rejected
        // index shows its own warning.
        List<Document> indexInfos =
            srcIndexInfos.stream().filter(d -> (copyFrom.stream()
                    .anyMatch(i -> d.getString("name").equals(i.getIndexName()))))
                    .filter(i -> indexCopier.isApplicable(i, copyTo,
                        msg -> MessageDialogs.showWarning(getShell(), "Process failed.", msg)))
                    .collect(Collectors.toList());

        // The index tab status is set on the UI thread before the copy task starts.
        WidgetUtils.asyncExec(() -> {
            Pair data =
                findIndexTab(copyTo.getConnection(), copyTo.getDatabaseName(),
                    copyTo.getCollectionName());

            IndexManagerView indexMgr = (data != null ? (IndexManagerView) data.getSecond() : null);
            if ((indexMgr != null) && CollectionUtils.isNotEmpty(copyFrom)) {
                indexMgr.getStatusLine().setStatus(
                    (copyFrom.size() > 1 ? "Copying indexes are in progress"
                            : "Copying index is in progress"),
                    IndexStatus.IN_PROGRESS);
            }

            // actual copy work done here
            TaskExecutor.execute(
                new ExportTask(this, copyTask, indexInfos), null,
                new CopyIndexesTask(this, indexMgr, copyFrom));
        });
    }

    public List listIndexNames(CollectionNode node)
    {
        // Without loaded index nodes the indexes are read from the server on the calling thread;
        // otherwise the labels of the loaded nodes are used.
        if (!node.getChildren().isLoaded()) {
            Set<Document> srcIndexInfos = new HashSet<>();
            MongoCollection mc;

            mc = (MongoCollection)node.getConnection().getMongoClient()
                    .getDatabase(node.getDatabaseName())
                    .getCollection(node.getName());
            mc.listIndexes().into(srcIndexInfos);
            return srcIndexInfos.stream().map(
                d -> ((Document)d).getString("name")).collect(Collectors.toList());
        }
        return node.getChildren().getItems().stream().map(tvi -> tvi.getIndexName())
                .collect(Collectors.toList());
    }

    /**
     * Copy collections into an existing collection target.
     *
     * @param selectedColNodes
     * @param targetCollection
     *
     */
    public void copyCollectionsToCollection(List<CollectionNode> selectedColNodes,
        CollectionNode targetCollection)
    {

        // There is no null check on either argument. A closed source connection stops the copy
        // before any dialog appears.
        for (CollectionNode collectionNode : selectedColNodes) {
            if (collectionNode.getConnection() == null
                    || !collectionNode.getConnection().isConnected()) {
                MessageDialogs.showError(this.getShell(), "Copy Collections",
                    "Source connection has been closed");
                return;
            }
        }

        if (selectedColNodes.stream().anyMatch(c -> {return collectionExists(c);})
                && (Boolean)ValidatorSupport.getOrDefault(
                () ->!ValidatorSupport.canCopyValidatorToCollection(targetCollection.getConnection(),
                targetCollection.getDatabase().getName(), targetCollection.getName()), false)) {
            if (!MessageDialogs.confirmWithKey(this.getShell(), "Copy Collection",
                "Please note that document validator "
                        + "will not be copied.", "CopyCollectionsWithoutDocumentValidator")) {
                return;
            }
        }

        var opdlg = new CollectionCopier(getTaskRunner(), getConnectionTree(), getController(),
                getShell(), getTaskManager());
        var copied = opdlg.copyInto(selectedColNodes, targetCollection);
        // Views are refreshed only when the copier reports a copy.
        if (copied) {
            this.refreshViews();
        }
    }

    /**
     * Returns true only when a validator lookup for the collection yields a value; if the lookup
     * falls back to the empty default, the result is false.
     */
    private boolean collectionExists(CollectionNode c)
    {
        MongoDatabase db = c.getConnection().getDatabase(c.getDatabaseName());
        String colName = c.getName();
        Optional<?> col =
            (Optional<?>)ValidatorSupport.getOrDefault(
                () -> ValidatorSupport.getValidator(db, colName), Optional.empty());

        return col.isPresent();
    }

    /**
     * Returns false only when the user closes an options dialog without OK. With a null list, a
     * null target or no connection it returns true and does nothing.
     */
    private boolean runCopyJobs(List<CollectionNode> toCopy,
        DatabaseNode copyTo, boolean copyDocValidator, LazyValue mainTask)
    {
        if (toCopy == null)
            return true;
        if (copyTo == null)
            return true; // canceled
        
        if (copyTo.getConnection() == null)
            return true;

        List<ExportRequest> transactionalData = new ArrayList<ExportRequest>();
        var targetConnection = copyTo.getConnection();
        var targetCollections = targetConnection.getCollectionNames(copyTo.getName(), true);
        boolean apply2All; // whether to reuse configured options for all source collections
        boolean copyIdx = true;
        boolean copyData = true;
        InsertMode flagC = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
        TargetMode flagE = TargetMode.APPEND;
        apply2All = false;
        for (int i = 0; i < toCopy.size(); i++) {
            CollectionNode node = toCopy.get(i);
            TargetMode targetMode = TargetMode.APPEND;
            InsertMode clashMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
            boolean copyIndex = true;
            boolean copyDocValidatorInCall = true;
            String targetColName = node.getName();
            // The options dialog appears only when the target already has a collection with this
            // name; other collections are appended under their own name.
            if (targetCollections != null && targetCollections.contains(node.getName())) {
                if (apply2All == false) {
                    final DatabaseNode sourceDBNode = node.getDatabase();
                    final Connection3 sourceConnection = sourceDBNode.getConnection();

                    String defCopyName =
                        generateCopyName(transactionalData, targetCollections, node);

                    DuplicateMode duplication = DuplicateMode.DEFAULT;
                    // Views can only be replaced. A source in the same database on the same server
                    // is copied into itself when validators are copied, or duplicated otherwise.
                    if (node instanceof ViewNode) {
                        duplication = DuplicateMode.REPLACE_ONLY;
                    } else if (node.getDatabaseName().equals(copyTo.getName())
                            && targetConnection.isSameServer(node.getConnection())) {
                        duplication = copyDocValidator
                                ? DuplicateMode.COPY_INTO_SELF
                                : DuplicateMode.DUPLICATE;
                    }

                    boolean defVal = (Boolean)ValidatorSupport.getOrDefault(
                        () -> ValidatorSupport.canCopyValidatorToCollection(targetConnection,
                            copyTo.getName(), defCopyName),
                        false) && collectionExists(node);

                    CopyOptionsDialog dialog = new CopyOptionsDialog(this.getShell(),
                        defCopyName, i < toCopy.size() - 1, true, defVal, duplication);
                    dialog.setSourceAndTarget(sourceConnection, sourceDBNode.getName(),
                        node.getName(), targetConnection, copyTo.getName(),
                        node.getName());
                    

                    // special case: a single collection copied within the same database
                    if (toCopy.size() == 1 && sourceDBNode == copyTo) {
                        dialog.setTargetMode(TargetMode.CREATE_NEW_TARGET);
                    }

                    if (dialog.open() != Window.OK) {
                        return false;
                    }

                    targetMode = dialog.getTargetMode();
                    clashMode = dialog.getInsertMode();
                    copyIndex = dialog.isCopyIndexes();
                    copyDocValidatorInCall = dialog.isCopyDocumentValidator();

                    // A new target always inserts with new ids on clash, and replacing always
                    // overwrites existing documents, whatever insert mode the dialog returned.
                    if (targetMode == TargetMode.CREATE_NEW_TARGET) {
                        targetColName = dialog.getNewName();
                        clashMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
                    } else if (targetMode == TargetMode.REPLACE_TARGET) {
                        clashMode = InsertMode.OVERWRITE_EXISTING;
                    }

                    apply2All = dialog.isApplyToAll();
                    if (apply2All) {
                        flagE = targetMode;
                        flagC = clashMode;
                        copyIdx = copyIndex;
                        copyData = copyDocValidatorInCall;
                    }

                } else {
                    // reuse the options chosen for all source collections
                    targetMode = flagE;
                    clashMode = flagC;
                    copyIndex = copyIdx;
                    copyDocValidatorInCall = copyData;
                    // Under a carried CREATE_NEW_TARGET each collection still gets its own
                    // generated name.
                    if (targetMode == TargetMode.CREATE_NEW_TARGET) {
                        String defCopyName =
                            generateCopyName(transactionalData, targetCollections, node);
                        targetColName = defCopyName;
                    }
                }
            }

            ExportRequest data = new ExportRequest(node, targetMode, clashMode, targetColName,
                copyIndex, copyDocValidatorInCall, false);
            transactionalData.add(data);

        }

        if (transactionalData.isEmpty())
            return true;

        // The source database and connection for every job come from the first request, so all
        // collections in toCopy are expected to share one source database.
        final DatabaseNode sourceDBnode =
            transactionalData.get(0).source.getDatabase();
        final Connection3 sourceConnection = sourceDBnode.getConnection();

        Optional<ProgressTask> parent = Optional.empty();

        // An existing parent is reused, otherwise it is resolved now, so several copy calls can
        // share one parent task.
        if (mainTask.isResolved()) {
            parent = mainTask.peek();
        } else {
            parent = mainTask.resolve();
        }

        ProgressTaskRunner progTasker = this.navigator.getTaskRunner();

        ProgressTask task = progTasker.newTask().parent(parent.orElse(null)).title("Copy Collections - ")
                .flags(ProgressTaskFlag.PROGRESS_IN_TITLE, ProgressTaskFlag.ADD_PROGRESS_AT_END)
                .description(new StyledString("Source DB: ").append(sourceDBnode.getStyledLabel())
                        .append(" @ ").append(sourceConnection.getConfig().getName()),
                    new StyledString("Target DB: ").append(copyTo.getStyledLabel())
                            .append(" @ ").append(targetConnection.getConfig().getName()))
                .build();
        // A two-slot array lets the finish callbacks change the counter from inside lambdas; every
        // update runs through syncExec, so updates happen one at a time on the UI thread. With 3
        // requests the parent shows 1/3 and 2/3, and the third finish calls task.finish().
        int[] task_status = new int[2]; // [curr, max] tracking the progress
        task_status[0] = 0;
        task_status[1] = transactionalData.size();
        task.setProgress(task_status[0], task_status[1]);

        for (ExportRequest data : transactionalData) {
            Function<String, Void> onExportFinish = (id) -> {
                WidgetUtils.syncExec(() -> {
                    task_status[0]++;
                    if (task_status[0] >= task_status[1])
                        task.finish();
                    else
                        task.setProgress(task_status[0], task_status[1]);
                    // refresh the target database node
                    this.navigator.getConnectionTree().refreshNode(copyTo);
                });
                return null;
            };

            // A failed job also counts as finished, so the parent task still completes when some
            // copies fail.
            Consumer<Throwable> onExportException =
                (t) -> onExportFinish.apply(ThrowableMessages.format("", t));

            ProgressTask taskerrrrr =
                progTasker.newTask().parent(task)
                        .onFinish(onExportFinish)
                        .onError(onExportException)
                        .label(data.source.getStyledLabel().append(" → ").append(data.targetName))
                        .flags(ProgressTaskFlag.ADD_PROGRESS_AT_END)
                        .build();

            ConnectListener onDBsConnected = actionHandler.getCopyManager().copyCollection(
                sourceConnection,
                sourceDBnode.getName(), data.source.getName(),
                taskerrrrr,
                targetConnection,
                copyTo.getName(), data.targetName,
                data.clashMode,
                data.targetMode == TargetMode.REPLACE_TARGET,
                data.flagD, data.flagF);

            // The connect listener is attached to both the child and the parent task.
            taskerrrrr.attach(onDBsConnected);
            task.attach(onDBsConnected);
        }

        navigator.getTaskManager().addTask(task);
        navigator.refreshViews();
        return true;
    }

    /**
     * Picks the first name not used in the target or by earlier requests in this batch. For
     * "users" with "Copy_of_users" already present the result is "Copy(1)_of_users", then
     * "Copy(2)_of_users".
     */
    private String generateCopyName(List<ExportRequest> requests,
        List<String> targetCollections, CollectionNode source)
    {
        String candidateName = "";
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (i == 0) {
                candidateName = "Copy_of_" + source.getName();
            } else {
                candidateName = String.format("Copy(%d)_of_%s", i, source.getName());
            }
            boolean inDatabase = targetCollections.contains(candidateName);
            boolean inPreviousRequests = false;
            for (ExportRequest req : requests) {
                if (candidateName.equals(req.targetName)) {
                    inPreviousRequests = true;
                    break;
                }
            }

            if (!inDatabase && !inPreviousRequests) {
                break;
            }
        }

        return candidateName;
    }

}
