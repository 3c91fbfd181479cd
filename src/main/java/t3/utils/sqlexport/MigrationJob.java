/*
 * Holds the settings and units of a migration to SQL, checks them before a run, and converts to
 * and from a plain map for saving. The target is either a saved SQL connection found by id, whose
 * dialect then overrides the stored format, or, when no id is set, a folder where each unit writes
 * its own script file. copy goes through toMap and fromMap, giving a new job and units with the
 * same ids and settings.
 */
package t3.utils.sqlexport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection3;
import app.utils.connman.ProductLicense;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;
import t3.utils.AppInfo;
import t3.utils.MongoNameValidator;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * A migration of collections to SQL: the source connection, the units, and the target, which is
 * an SQL connection or, without one, script files in the job folder.
 */
public class MigrationJob {
    private UUID sourceConnectionId;
    private UUID targetId;
    private String targetDatabase;
    private String directory;
    /**
     * MySQL until another is chosen; it matters only for script files, as getFormat prefers the
     * target connection's format.
     */
    private SqlFormat format = SqlFormat.MYSQL;
    private boolean preference;
    private final List<ExportUnit> units = new ArrayList<>();

    public static String buildFileName(String database, String collection) {
        // "shop" and "orders" give "shop_orders.sql"; a null part shows as "null".
        return database + "_" + collection + ".sql";
    }

    /** Oracle, DB2 and Sybase need an Enterprise licence. */
    public static boolean isFormatAvailable(SqlFormat format) {
        // A format must support migration at all; Oracle, DB2 and Sybase then also need an
        // Enterprise licence, and any other supported format passes.
        return format.supportsMigrationToSql()
                && (!(format.isOracle() || format.isDB2() || format.isSybase()) || AppInfo.getLicense().isEnterprise());
    }

    public UUID getSourceId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    public UUID getTargetId() {
        return targetId;
    }

    public void setTargetId(UUID targetId) {
        this.targetId = targetId;
    }

    public boolean shouldConnectTarget() {
        return targetId != null;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    /** The folder of the script files. */
    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /** The dialect of the target connection; for script files the one chosen for them. */
    public SqlFormat getFormat() {
        ConnectionSettings target = getTargetSettings();
        // Once a target connection resolves, its format wins over the one set with setFormat,
        // which is still saved.
        return target != null ? target.getFormat() : format;
    }

    public void setFormat(SqlFormat format) {
        this.format = format;
    }

    ConnectionSettings getTargetSettings() {
        // Looked up on every call, so an id whose connection is no longer found gives null;
        // validate reports that case.
        return targetId == null ? null : (ConnectionSettings) ProductLicense.getInstance().findConnection(targetId);
    }

    /** Whether existing target tables are dropped and created again. */
    public boolean getPreference() {
        return preference;
    }

    public void setPreference(boolean preference) {
        this.preference = preference;
    }

    public List<ExportUnit> getUnits() {
        // The live list; getUnitsSnapshot returns a copy for iterating while units change.
        return units;
    }

    public List<ExportUnit> getUnitsSnapshot() {
        return new ArrayList<>(units);
    }

    public void addUnit(ExportUnit unit) {
        units.add(unit);
    }

    public void addUnitsAt(List<ExportUnit> newUnits, int position) {
        // A position past the end is clamped, so the units are appended; a negative position
        // throws from addAll.
        units.addAll(Math.min(position, units.size()), newUnits);
    }

    public void removeUnit(ExportUnit unit) {
        units.remove(unit);
    }

    public void clearUnits() {
        units.clear();
    }

    /** The problems that keep the units from running. */
    public List<ValidationIssue> validate(Connection3 source, List<ExportUnit> toRun) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (source == null) issues.add(new ValidationIssue("No source connection", "Select the MongoDB connection to migrate from."));
        if (toRun.isEmpty()) issues.add(new ValidationIssue("No units", "Add a collection to migrate."));
        // An id whose connection is no longer found is reported apart from having no target at
        // all.
        if (targetId != null && getTargetSettings() == null) {
            issues.add(new ValidationIssue("Target connection missing", "The target SQL connection is no longer saved. Select another one."));
        }
        // Without a target connection the folder must exist or be creatable; mkdirs runs here, so
        // validating can create it. Since && binds tighter than ||, the issue appears when
        // directory is null, or when it isn't a folder and mkdirs fails.
        if (targetId == null && (directory == null || !new File(directory).isDirectory() && !new File(directory).mkdirs())) {
            issues.add(new ValidationIssue("No target folder", "Choose an existing folder for the SQL files in the general export settings."));
        }
        for (ExportUnit unit : toRun) {
            // A non-empty result from validateCollectionName, or a null or blank database, marks
            // the source as invalid.
            if (!MongoNameValidator.validateCollectionName(unit.getCollection()).isEmpty() || unit.getDatabase() == null || unit.getDatabase().isBlank()) {
                issues.add(new ValidationIssue("Invalid source", "Unit " + unit + " has no valid source collection."));
            }
            if (unit.getName() == null || unit.getName().isBlank()) {
                issues.add(new ValidationIssue("No table name", "Unit " + unit + " needs a target table name."));
            }
            // File names matter only for script-file output.
            if (targetId == null && !unit.hasTarget()) {
                issues.add(new ValidationIssue("No target file", "Unit " + unit + " needs a target file."));
            }
        }
        return issues;
    }

    /** Asks before saving a job without units; true to save. */
    public boolean confirmSave(Shell shell) {
        // The dialog shows only when the job has no units.
        return !units.isEmpty() || MessageDialogs.confirm(shell, "Save Task", "The job has no units. Save it anyway?");
    }

    public MigrationJob copy() {
        // The map round trip gives units whose job is the new copy.
        return fromMap(toMap());
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
        map.put("targetId", targetId == null ? null : targetId.toString());
        map.put("targetDatabase", targetDatabase);
        map.put("directory", directory);
        // The stored format is saved, not getFormat's result, by enum name, and read back with
        // valueOf.
        map.put("format", format.name());
        map.put("preference", preference);
        List unitMaps = new ArrayList();
        units.forEach(u -> unitMaps.add(u.toMap()));
        map.put("units", unitMaps);
        return map;
    }

    public static MigrationJob fromMap(Map map) {
        MigrationJob job = new MigrationJob();
        job.sourceConnectionId = map.get("sourceConnectionId") == null ? null : UUID.fromString((String) map.get("sourceConnectionId"));
        job.targetId = map.get("targetId") == null ? null : UUID.fromString((String) map.get("targetId"));
        job.targetDatabase = (String) map.get("targetDatabase");
        job.directory = (String) map.get("directory");
        job.format = SqlFormat.valueOf((String) map.get("format"));
        // A missing "preference" throws when unboxed, and a missing "format" or "units" throws
        // too.
        job.preference = (Boolean) map.get("preference");
        ((List<Map>) map.get("units")).forEach(u -> job.units.add(ExportUnit.fromMap(job, u)));
        return job;
    }
}
