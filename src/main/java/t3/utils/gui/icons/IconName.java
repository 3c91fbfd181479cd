/*
 * Lists the icons the application loads. IconLoader.getPath turns each constant into a file path:
 * the theme's icon folder, then name(), then ".png". IconLoader.preload() loads every constant in
 * declaration order.
 */
package t3.utils.gui.icons;

/**
 * The application's icons; each is the PNG file of its name in the theme's icon folder.
 */
public enum IconName {
    /**
     * Constant names are used verbatim as file names, case included. Renaming a constant without
     * renaming its PNG makes the loader return a blank placeholder, and nothing is logged for a
     * missing resource.
     */
    Add, Aggregation, AiHelper, AiHelperTutorial, BreadcrumbSeparator, Broom, BroomMultiple, Cancel, Code,
    CodeFoldingCollapsedArrow, CodeFoldingExpandedArrow, CogWheel, CollapseUp, Collection, CollectionHistory,
    Connect, ConnectionManagerClone, ConnectionManagerDelete, ConnectionManagerEdit,
    ConnectionManagerExportConnection, ConnectionManagerExportToUri, ConnectionManagerImportConnection,
    ConnectionManagerNewConnection, ConnectionManagerNewGroup, Copy, Cut, DCS, DataMasking, Database, Delete,
    DeselectAll, Disconnect, DisconnectAll, DisconnectOthers, DocumentAdd, DocumentEdit, DocumentView,
    /**
     * Names that differ only by a suffix, such as ElementAnnotation, ElementAnnotationMac and
     * ElementAnnotationWin, are separate files. Nothing in this enum picks between them.
     */
    Duplicate, Edit, ElementAnnotation, ElementAnnotationMac, ElementAnnotationWin, ErrorSmall, Exclamation,
    ExpandDown, Explain, FavoriteSelected, File, FilePicker, FindQueryOptions, FirstPage, FolderBookmarks,
    FolderConnections, FolderSqlConnections, FolderTasks, GenerateDocumentation, GlobalToolBarAggregation,
    GlobalToolBarAggregationEditionTag, GlobalToolBarCollection, GlobalToolBarCollectionEditionTag,
    /**
     * preload() touches every constant, so each one needs a PNG in every theme's icon folder.
     * Without one, a 16x16 placeholder is shown unless the folder path itself contains a
     * WIDTHxHEIGHT pair.
     */
    GlobalToolBarConnect, GlobalToolBarDCS, GlobalToolBarDCSEditionTag, GlobalToolBarDCSEditionTagDisabled,
    GlobalToolBarDataMasking, GlobalToolBarDataMaskingEditionTag, GlobalToolBarDataMaskingEditionTagDisabled,
    GlobalToolBarDisableTrial, GlobalToolBarExport, GlobalToolBarFeedback, GlobalToolBarGoToFree,
    GlobalToolBarImport, GlobalToolBarIntelliShell, GlobalToolBarKerberos, GlobalToolBarMapReduce,
    GlobalToolBarQueryCode, GlobalToolBarReschema, GlobalToolBarReschemaEditionTag,
    GlobalToolBarReschemaEditionTagDisabled, GlobalToolBarResumeTrial, GlobalToolBarRoles, GlobalToolBarSQL,
    GlobalToolBarSQLEditionTag, GlobalToolBarSQLEditionTagDisabled, GlobalToolBarSQLImportExport,
    GlobalToolBarSQLMigration, GlobalToolBarSQLMigration2, GlobalToolBarSQLMigrationEditionTag,
    GlobalToolBarSQLMigrationEditionTagDisabled, GlobalToolBarSQLQuery, GlobalToolBarSchema,
    GlobalToolBarSchemaEditionTag, GlobalToolBarSchemaEditionTagDisabled, GlobalToolBarSearch,
    GlobalToolBarSearchEditionTag, GlobalToolBarTasks, GlobalToolBarTasksEditionTag, GlobalToolBarUsers,
    GlobalToolBarVisualQueryBuilder, Help, History, IncrementalExecution, Index, Info, IntelliShell,
    /**
     * Declaration order does not affect lookup. Only the values() iteration in preload follows it.
     */
    LargeQueryBookmark, LargeSQLBookmark, LastPage, LoadBookmark, LocalFolder, MapReduceColor, MoveDown,
    MoveUp, MultiLineEditor, NewBookmarkFolder, NewQueryIcon, NextPage, Open, OpenConnectionsTreeCollection,
    OpenConnectionsTreeCollectionTimeSeries, OpenConnectionsTreeConnection, OpenConnectionsTreeConnectionLock,
    OpenConnectionsTreeDatabase, OpenConnectionsTreeFolder, OpenConnectionsTreeGridFsBucket,
    OpenConnectionsTreeIndex, OpenConnectionsTreeRoles, OpenConnectionsTreeUserRole, OpenConnectionsTreeUsers,
    OpenConnectionsTreeView, OpenFile, OpenInTab, OpenTask, Paste, Pin, PrevPage, QueryBookmark, Redo,
    Refresh, RegistrationActivationCode, RegistrationCompleteRegistration, RegistrationGetStartedFireworks,
    RegistrationGetStartedLicense, RegistrationGetStartedMan, RegistrationInfo, RegistrationInternet,
    RegistrationLaunch, RegistrationSuccess, RegistrationTroubleshooting, RegistrationWarning,
    RegistrationWarningWithOk, Remove, ReplicaSet, Reschema, ResourceInfoPaneFolder, RestartMongoShell, Run,
    RunRawShell, RunSelection, SQL, Save, SaveAs, SaveAsFile, SaveAsTask, Search, SelectAll, Server,
    ServerPrimary, ServerSecondary, Session, SetDefault, ShowInput, ShowLegend, ShowOutput, ShowRemoveDialog,
    ShowStatusLog, ShowUpdateDialog, SliderDot, SliderDotEnabled, SolriNia, Success, Tasks,
    TeamSharingAddFolder, TeamSharingFolder, Undo, UseLegacyShell, UserColor, ViewAdd, ViewEdit,
    VisualQueryBuilder, Wand, WandSmall, Warning;
}
