/*
 * A mutable set of boolean flags passed between menu code. The connection tree fills the show and
 * disabled flags for a selection, withMenuFlags copies them into the can and has flags, and the
 * main menus read those. The copy is a one-time snapshot, not a live link, so the context-menu
 * flags must be set before withMenuFlags is called. Nothing here validates or synchronizes access;
 * callers read and write the fields directly.
 */
package app.eldanex.gui;

/**
 * Plain holder of menu-state flags: 44 unnamed ones, optionA to optionAR, and named ones the main
 * menus read. All start false and are read and written directly as public fields.
 */
public class DisplayOptions {
    public boolean optionA;
    public boolean optionB;
    public boolean optionC;
    public boolean optionD;
    public boolean optionE;
    public boolean optionF;
    public boolean optionG;
    public boolean optionH;
    public boolean optionI;
    public boolean optionJ;
    public boolean optionK;
    public boolean optionL;
    public boolean optionM;
    public boolean optionN;
    public boolean optionO;
    public boolean optionP;
    public boolean optionQ;
    public boolean optionR;
    public boolean optionS;
    public boolean optionT;
    public boolean optionU;
    public boolean optionV;
    public boolean optionW;
    public boolean optionX;
    public boolean optionY;
    public boolean optionZ;

    public boolean optionAA;
    public boolean optionAB;
    public boolean optionAC;
    public boolean optionAD;
    public boolean optionAE;
    public boolean optionAF;
    public boolean optionAG;
    public boolean optionAH;
    public boolean optionAI;
    public boolean optionAJ;
    public boolean optionAK;
    public boolean optionAL;
    public boolean optionAM;
    public boolean optionAN;
    public boolean optionAO;
    public boolean optionAP;
    public boolean optionAQ;
    public boolean optionAR;

    // Named flags read by the main menu listeners.
    public boolean canClear;
    /**
     * Every flag in this named group except multipleSelected is overwritten by withMenuFlags,
     * canClear included. Any value written to them directly before that call is lost.
     */
    public boolean canClose;
    public boolean canCopy;
    public boolean canCopyDatabases;
    public boolean canCreate;
    public boolean canDelete;
    public boolean canDrop;
    public boolean canExportCollection;
    public boolean canExportResults;
    public boolean canFind;
    public boolean canImport;
    public boolean canOpen;
    public boolean canOpenAggregation;
    public boolean canOpenMapReduce;
    public boolean canOpenTab;
    public boolean canOpenVisualQuery;
    public boolean canPaste;
    public boolean canPasteDatabases;
    public boolean canPrint;
    public boolean canRename;
    public boolean canRenameCollection;
    public boolean canReplace;
    public boolean canSave;
    public boolean canSelectAll;
    public boolean canShare;
    public boolean canSort;
    public boolean canSortAscending;
    public boolean canSortDescending;
    public boolean gridFsAvailable;
    public boolean hasSelection;
    public boolean multiSelection;
    public boolean multipleSelected;
    public boolean visible;

    // Flags of the connection tree's context menus (ConnectionTree sets and reads them).
    public boolean copyDisabled, dropDisabled, indexVisible, mongoToSqlEnabled, readOnly,
        sqlToMongoEnabled, showAdd, showAddCollection, showAddIndex, showAddView,
        showAggregationBuilder, showAnalyzeSchema, showClear, showCollectionStatistics,
        showCompare, showCopy, showCopyDatabase, showCopyName, showCurrentOperations,
        showDatabaseStatistics, showDirectConnection, showDrop, showDuplicate, showEdit,
        showEditStoredFunctions, showExport, showExportUri, showGridFsView, showImport,
        showIndexCommands, showIntelliShell, showItemActions, showManageRoles, showManageUsers,
        showMapReduce, showMask, showOpen, showPaste, showPasteDatabases, showProperties,
        showRefresh, showRefreshSelected, showRename, showReschema, showRoleManagement,
        showServerInfo, showSql, showStoredFunctions, showUserManagement, showValidator,
        showValueSearch, showViewSource;

    /**
     * Sets the named flags the main menus (Database, Collection, Index, GridFS, File) read from the context
     * menu's flags of the same selection, each the flag of the item the menu enables with it.
     */
    public DisplayOptions withMenuFlags() {
        // Each assignment copies the current value of one context-menu flag. Calling this again
        // after changing showCopy, for example, updates canCopy to match.
        canCopy = showCopy;
        canPaste = showPaste;
        canRename = showExport;
        canDelete = showImport;
        canCopyDatabases = showCopyDatabase;
        canPasteDatabases = showPasteDatabases;
        canDrop = showDrop;
        canClear = showClear;
        // hasSelection is the only flag built from two sources. With showAdd false and
        // showAddCollection true, the result is true.
        hasSelection = showAdd || showAddCollection;
        canImport = showAddView;
        canPrint = showManageUsers;
        canClose = showManageRoles;
        canSelectAll = showStoredFunctions;
        canFind = showDatabaseStatistics;
        canReplace = showCollectionStatistics;
        canOpenVisualQuery = showCurrentOperations;
        canOpenTab = showOpen;
        canOpenAggregation = showAggregationBuilder;
        canOpenMapReduce = showMapReduce;
        canRenameCollection = showAddIndex;
        canExportCollection = showValidator;
        canShare = showMask;
        canSave = showAnalyzeSchema;
        canExportResults = showReschema;
        canSort = showCompare;
        canSortAscending = showRename;
        canSortDescending = showDuplicate;
        gridFsAvailable = showGridFsView;
        // multiSelection copies multipleSelected, the only input here that is not one of the
        // context-menu flags.
        multiSelection = multipleSelected;
        canOpen = showEdit;
        canCreate = showProperties;
        // visible mirrors indexVisible and nothing else.
        visible = indexVisible;
        // Returning this lets a caller build an instance, set its show flags and call
        // withMenuFlags in one chained expression.
        return this;
    }
}
