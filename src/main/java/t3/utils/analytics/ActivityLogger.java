/*
 * One shared instance collects events from across the program through many small log methods,
 * which pass their chosen arguments to record; record checks the telemetry setting and takes the
 * event name from the calling method, and write then appends one tab-separated line to the file.
 * The two telemetry switch methods call write directly. Writing is synchronized, as is the check
 * of collections whose counts were already requested.
 */
package t3.utils.analytics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.query.tabs.BookmarkSaveResult;
import t3.utils.settings.AppSettings;

/**
 * Records usage events, one line each (time, event, values), in the file activity.log of the
 * program's folder, while telemetry is enabled in the settings. Nothing is sent anywhere. Values
 * are written as they are when plain (text, numbers, flags, enums, maps), as a size for
 * collections, and as their type name otherwise, so objects such as connections are never dumped.
 */
public enum ActivityLogger {
    INSTANCE;

    private static final String FILE_NAME = "activity.log";

    /**
     * Keys stay in the set for the life of the program, so each key is reported as new only once
     * per run.
     */
    private final Set<String> collectionsSent = new HashSet<>();
    private String appVersion;
    private String licenseType;

    public void setConnectionManager(Object connectionManager) {
        // The manager object itself is not dumped: describe reduces it to its class's simple name
        // unless it is null, a collection or another plain type.
        record(connectionManager);
    }

    public void setAppVersion(Object appVersion) {
        // A null argument is stored as the text null, which is what run then writes.
        this.appVersion = String.valueOf(appVersion);
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /** Records the start of the program with its version, licence type and recent connections. */
    public void run() {
        // Written as two values after the event name run; a licence type never set appears as
        // null.
        record(appVersion, licenseType);
    }

    /** True when the document count of this collection was already asked for; marks it as asked. */
    public synchronized boolean isCollectionDataAlreadySent(String key) {
        // Set.add returns false for a key already present: the first call with a key returns false
        // and marks it, every later call returns true.
        return !collectionsSent.add(key);
    }

    /** Runs the edit and records it when the bookmark was saved; returns whether it was saved. */
    public boolean editAndLogBookmark(Object tab, Object source, Supplier<BookmarkSaveResult> edit) {
        BookmarkSaveResult result = edit.get();
        if (result.isSaved()) {
            // The extra flag is true only for BOOKMARK_SAVED_AND_CHANGED, so a save without
            // changes is recorded with false.
            record(tab, source, result == BookmarkSaveResult.BOOKMARK_SAVED_AND_CHANGED);
        }
        return result.isSaved();
    }

    /** Runs the addition and records it when it added the bookmark; returns whether it did. */
    public boolean logBookmarkAdded(Object tab, Object source, Supplier<Boolean> add) {
        // Comparing with Boolean.TRUE treats a null result from the supplier as not added, instead
        // of failing on unboxing.
        boolean added = Boolean.TRUE.equals(add.get());
        if (added) {
            record(tab, source);
        }
        return added;
    }

    /**
     * These call write directly, skipping the setting check in record, so the switch itself is
     * logged whichever way it goes.
     */
    public void sendTelemetryEnabled() { write("telemetryEnabled"); }
    public void sendTelemetryDisabled() { write("telemetryDisabled"); }

    /**
     * Only what is passed to record reaches the file; arguments left out, here config, are never
     * written.
     */
    public void logConnected(Object config, Object source) { record(source); }
    public void logDocumentCount(Object collection, int count) { record(count); }
    public void logDatabaseCount(Object connection, int count) { record(count); }
    public void logCollectionCount(Object host, int count) { record(count); }
    public void logClickOnToolbarIcon(Object id) { record(id); }
    public void logBookmarkExecuted(Object tab, boolean modified) { record(tab, modified); }
    public void logBookmarkApplied(Object tab, Object entryPoint) { record(tab, entryPoint); }
    public void logHistoryItemApplied(Object tab) { record(tab); }
    public void logOpenedQueryCodeTab(Object tab, Object language) { record(tab, language); }
    public void logOpenExportTab(Object nodes, Object format, Object config) { record(nodes, format); }
    public void logExecutedQueryInSqlTab(Object view, Object mode, Object scope) { record(view, mode, scope); }
    public void logOpenedFileInSqlTab(Object path) { record(); }
    public void logOpenedFileInAggregationScreen(Object fileName) { record(); }
    public void logOpenedVisualQueryBuilder(Object where) { record(where); }
    public void logExecutedVisualQueryBuilder(Object where) { record(where); }
    public void logValidatorOpen(Object where) { record(where); }
    public void logRunTaskUnits(Object tab, Object action, boolean scheduled) { record(tab, action, scheduled); }
    public void logRanComparisonInDataCompareAndSync(Object result) { record(); }
    public void logDisableTrialConfirmationDialogShown(Object disableTrial) { record(disableTrial); }
    public void logAiHelperError(Object payload) { record(payload); }
    public void logExecutedEntirePipelineInAggregationScreen(Object stages, Object explain, Object session, Object view) { record(stages, explain, session, view); }
    public void logExecutedOutputFromStageInAggregationScreen(Object stage, Object stages, Object explain, Object session, Object view) { record(stage, stages, explain, session, view); }
    public void logExecutedInputToStageInAggregationScreen(Object stage, Object stages, Object explain, Object session, Object view) { record(stage, stages, explain, session, view); }
    public void logRanAnalysisInSolriNia(Object sampling, Object size, Object scan, boolean query, boolean projection) { record(sampling, size, scan, query, projection); }
    public void logExecutedFindQueryInCollectionView(boolean query, boolean projection, boolean sort, boolean skip, boolean limit,
            Object view, Object defaultView, boolean onView, boolean diskUse, boolean collation) {
        record(query, projection, sort, skip, limit, view, defaultView, onView, diskUse, collation);
    }

    public void logOpenedConnectionFromToolbarDropDown() { record(); }
    public void logOpenedConnectionFromQuickstartPage() { record(); }
    public void logOpenedConnectionFromMyConnectionResources() { record(); }
    public void logOpenedConnectionFromConnectionManagerList() { record(); }
    public void logOpenedMongoAtlasLinkFromQuickstartPage() { record(); }
    public void logInAppRegistrationBrowserLaunch() { record(); }
    public void logOpenedCollectionView() { record(); }
    public void logOpenedCollectionViewCustomPageSize() { record(); }
    public void logOpenedViewView() { record(); }
    public void logOpenedReferenceView() { record(); }
    public void logOpenedCreateView() { record(); }
    public void logOpenedEditView() { record(); }
    public void logOpenedAggregationScreen() { record(); }
    public void logOpenedIntelliShell() { record(); }
    public void logIntelliShellScriptTabOpened() { record(); }
    public void logOpenedSqlTab() { record(); }
    public void logOpenedSqlImportTab() { record(); }
    public void logOpenedMigrationFromSqlTab() { record(); }
    public void logOpenedMigrationToSqlTab() { record(); }
    public void logOpenedMapReduceScreen() { record(); }
    public void logOpenedSearchTab() { record(); }
    public void logOpenedStoredJsManager() { record(); }
    public void logOpenedRolesTab() { record(); }
    public void logOpenedUsersTab() { record(); }
    public void logOpenedCurrentOps() { record(); }
    public void logOpenedGridFsTab() { record(); }
    public void logOpenedIndexTab() { record(); }
    public void logOpenedDataCompareAndSync() { record(); }
    public void logOpenedSolriNia() { record(); }
    public void logDataMaskingOpened() { record(); }
    public void logValidatorAdded() { record(); }
    public void logValidatorModified() { record(); }
    public void logValidatorSavedNoChanges() { record(); }
    public void logCreateIndex() { record(); }
    public void logDropAndRecreateIndex() { record(); }
    public void logIndexDrop() { record(); }
    public void logIndexCopy() { record(); }
    public void logIndexPaste() { record(); }
    public void logIndexHide() { record(); }
    public void logIndexUnHide() { record(); }
    public void logCollectionHistoryTreeItemClick() { record(); }
    public void logCollectionHistoryRestoreOperationInit() { record(); }
    public void logCollectionHistoryEnabledViaPrefTabGlobally() { record(); }
    public void logEnabledQueryAssist() { record(); }
    public void logDisabledQueryAssist() { record(); }
    public void logAiHelperOpened() { record(); }
    public void logAiHelperSettingsOpened() { record(); }
    public void logAiHelperAskQuestion() { record(); }

    /** Writes the calling method's name as the event, when telemetry is enabled. */
    private void record(Object... values) {
        // The setting is read on every call, so turning telemetry off stops recording at once.
        if (AppSettings.getInstance().isTelemetryEnabled()) {
            // Skipping one frame passes over record itself, so the event is the name of the method
            // that called it; record must therefore be called directly from the public log method,
            // since a helper in between would become the event name, and renaming a log method
            // renames its event.
            write(StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get().getMethodName(), values);
        }
    }

    /**
     * Synchronized so that lines written from different threads never interleave in the file.
     */
    private synchronized void write(String event, Object... values) {
        Path file = AppDirectories.resolveFile(FILE_NAME);
        // When no file location is available, the event is dropped without notice.
        if (file == null) {
            return;
        }
        // Line layout: the UTC instant in ISO-8601 form, the event name, then each value, all
        // separated by tabs and ended by a newline.
        StringBuilder line = new StringBuilder(Instant.now().toString()).append('\t').append(event);
        for (Object value : values) {
            line.append('\t').append(describe(value));
        }
        try {
            // CREATE with APPEND makes the file on the first event and adds to its end afterwards.
            Files.writeString(file, line.append('\n'), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Failures are only logged, so a full disk or locked file never breaks the action
            // being recorded.
            Logger.warn(e, "Cannot record activity in " + file);
        }
    }

    private static String describe(Object value) {
        if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Enum || value instanceof Map) {
            // Collapsing whitespace keeps each event on one line with tabs as the only separators:
            // a text holding a tab and a newline is written with single spaces instead, null is
            // written as null, and a map as its toString text.
            return String.valueOf(value).replaceAll("\\s+", " ");
        }
        // A list of three connections is written as 3; any other object, such as a tab or a
        // configuration, only as its class's simple name.
        return value instanceof Collection ? String.valueOf(((Collection<?>) value).size()) : value.getClass().getSimpleName();
    }
}
