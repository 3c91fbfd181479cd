/*
 * Holds a data masking job: the source and target connection ids plus an ordered list of units,
 * with a versioned map form for saving and copying. Adding or removing units and setting a
 * connection id notify every registered TableListener with this job. Units built for this job
 * register it as their listener, so their changes reach the same listeners through onChange.
 * Validation and describe resolve the ids through the ConnectionManager singleton.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.DeserializationException;
import t3.utils.ListMoves;
import t3.utils.ObservableModel;
import t3.utils.TableListener;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;

/**
 * This is our Data Masking Job Model, which encompasses all that is needed to successfully run a
 * Data Masking. In {@link DataMaskingUnit}s, we encapsulate this as units of work.
 */
public class DataMaskingJob implements TableListener, ObservableModel {

    /**
     * Written by toMap; fromMap accepts any stored version up to and including this one.
     */
    private static final int VERSION = 2;
    private UUID id;

    /**
     * Package-private so DataMaskingUnit's constructors can read them when building endpoints;
     * null means no connection chosen.
     */
    UUID sourceConnectionId;
    UUID targetConnectionId;
    private final List<DataMaskingUnit> units = new ArrayList<>();

    /**
     * Not written by toMap, so copies made by copy or duplicate come back with a null mapping.
     */
    private DataMaskingTab mapping;
    private final List<TableListener> observers = new ArrayList<>();

    public DataMaskingJob() {
        this.id = UUID.randomUUID();
    }

    public DataMaskingJob(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    /**
     * Also rewrites the connection id on every unit's source endpoint; the unit's isSourceValid
     * compares against this id.
     */
    public void setSourceConnectionId(UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
        for (DataMaskingUnit unit : units) {
            unit.source.setConnectionId(sourceConnectionId);
        }
        notifyListeners();
    }

    public void setTargetConnectionId(UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
        for (DataMaskingUnit unit : units) {
            unit.target.setConnectionId(targetConnectionId);
        }
        notifyListeners();
    }

    public void addUnit(DataMaskingUnit unit) {
        units.add(unit);
        notifyListeners();
    }

    public List<DataMaskingUnit> getUnits() {
        return Collections.unmodifiableList(units);
    }

    /**
     * An index outside 0..size throws IndexOutOfBoundsException; an empty list changes nothing and
     * notifies no one.
     */
    public void addUnits(List<DataMaskingUnit> units, int index) {
        if (this.units.addAll(index, units)) {
            notifyListeners();
        }
    }

    /**
     * Reordering is left to ListMoves, and unlike add and remove this method notifies no listener
     * itself.
     */
    public void moveUnitsBefore(List<DataMaskingUnit> units, DataMaskingUnit node) {
        ListMoves.moveBefore(this.units, units, node);
    }

    public void moveUnitsAfter(List<DataMaskingUnit> units, DataMaskingUnit node) {
        ListMoves.moveAfter(this.units, units, node);
    }

    public void removeUnit(DataMaskingUnit unit) {
        if (units.remove(unit)) {
            notifyListeners();
        }
    }

    public void removeUnits(List<DataMaskingUnit> units) {
        if (this.units.removeAll(units)) {
            notifyListeners();
        }
    }

    public List<DataMaskingUnit> getIncludedUnits() {
        return units.stream().filter(DataMaskingUnit::isIncluded).collect(Collectors.toList());
    }

    public List<DataMaskingUnit> getLinkedUnits() {
        return units.stream().filter(DataMaskingUnit::isLinked).collect(Collectors.toList());
    }

    /**
     * Connection checks use this job's ids, but unit checks and the emptiness check run over the
     * units argument, so a caller can validate a subset. No check stops the others; every issue is
     * collected.
     */
    public List<ValidationIssue> validate(Connection3 sourceConnection, Connection3 targetConnection,
                                          List<DataMaskingUnit> units) {
        List<ValidationIssue> issues = new ArrayList<>();

        UUID sourceConnectionId = getSourceConnectionId();
        if (sourceConnectionId == null) {
            issues.add(new ValidationIssue("No source connection provided", "Please select a MongoDB source connection"));
        } else if (ConnectionManager.getInstance().getConnection(sourceConnectionId) == null) {
            issues.add(new ValidationIssue("Failed to retrieve connection",
                    "The source connection set for this Data Masking operation is no longer saved in the connection manager. Please select a valid MongoDB source connection."));
        }

        UUID targetConnectionId = getTargetConnectionId();
        if (targetConnectionId == null) {
            issues.add(new ValidationIssue("No target connection provided", "Please select a MongoDB target connection"));
        } else if (ConnectionManager.getInstance().getConnection(targetConnectionId) == null) {
            issues.add(new ValidationIssue("Failed to retrieve connection",
                    "The target connection set for this Data Masking operation is no longer saved in the connection manager. Please select a valid MongoDB target connection."));
        }

        if (units.isEmpty()) {
            issues.add(new ValidationIssue("No data masking units",
                    "There are no data masking units to be run"));
        }

        for (DataMaskingUnit unit : units) {
            issues.addAll(unit.validate(sourceConnection, targetConnection));
        }

        return issues;
    }

    /**
     * Deep copy by a toMap/fromMap round trip, giving new unit objects with the same job id and,
     * for version 2 units, the same unit ids. On DeserializationException it logs and returns
     * null.
     */
    public DataMaskingJob copy() {
        try {
            return fromMap(toMap());
        } catch (DeserializationException e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Only the job id is renewed; unit ids stay those of the copied units.
     */
    public DataMaskingJob duplicate() {
        DataMaskingJob tuple = copy();
        tuple.id = UUID.randomUUID();
        return tuple;
    }

    /**
     * Pairs with parseUuid: null is written as an empty string and read back as null.
     */
    private static String uuidToString(UUID id) {
        if (id == null) {
            return "";
        }

        return id.toString();
    }

    /**
     * Any other malformed text makes UUID.fromString throw IllegalArgumentException.
     */
    private static UUID parseUuid(String uuidString) {
        if (StringUtils.isBlank(uuidString) || uuidString == null) {
            return null;
        }

        return UUID.fromString(uuidString);
    }

    public DataMaskingTab getMapping() {
        return mapping;
    }

    public void setMapping(DataMaskingTab mapping) {
        this.mapping = mapping;
    }

    /**
     * A null source gives false even if the target is null too; a set source with a null target
     * also gives false.
     */
    public boolean hasSameConnections() {
        if (sourceConnectionId == null) {
            return false;
        } else {
            return sourceConnectionId.equals(targetConnectionId);
        }
    }

    public static DataMaskingJob fromMap(Map map) {
        int version = (Integer) map.get("version");
        if (version <= VERSION) {
            try {

                DataMaskingJob unit;
                // A map without an id entry gets a random id instead of failing.
                if (null != map.get("id")) {
                    unit = new DataMaskingJob(parseUuid((String) map.get("id")));
                } else {
                    unit = new DataMaskingJob(UUID.randomUUID());
                }
                unit.sourceConnectionId = parseUuid((String) map.get("sourceConnectionId"));
                unit.targetConnectionId = parseUuid((String) map.get("targetConnectionId"));

                // Each unit is rebuilt with this new job as owner and added to the list without
                // notifying, since no listener is attached yet.
                List<DataMaskingUnit> dmUnits = ((List<Map>) map.get("dmUnits")).stream().map(dm -> DataMaskingUnit.fromMap(unit, dm)).collect(Collectors.toList());
                unit.units.addAll(dmUnits);

                return unit;
            } catch (UnsupportedOperationException e) {
                Logger.error(e);
            }
        }

        throw new DeserializationException("DataMaskingJob: invalid file version: " + version);
    }

    public Map toMap() {
        Map dump = new HashMap();
        dump.put("version", VERSION);
        dump.put("id", uuidToString(this.id));
        dump.put("sourceConnectionId", uuidToString(sourceConnectionId));
        dump.put("targetConnectionId", uuidToString(targetConnectionId));
        dump.put("dmUnits", units.stream().map(u -> u.toMap()).collect(Collectors.toList()));

        return dump;
    }

    /**
     * @return Human-readable {@link String} describing this {@link DataMaskingJob}
     */
    public String describe() {
        // Only the source connection is shown; if the manager returns no connection, a placeholder
        // is printed instead.
        ConnectionConfig source = ConnectionManager.getInstance().getConnection(getSourceConnectionId());
        StringBuilder sb = new StringBuilder();

        sb.append("Data Masking").append("\n\n");
        sb.append("Source connection (MongoDB):").append("\n");
        sb.append("\t").append((source != null ? source.getDisplayName() : "<Connection not found>"));
        sb.append("\n\n");

        sb.append("Configuration").append("\n");
        // At most the first 10 units are listed, each as database.collection →
        // database.collection. With 12 units, 10 lines appear and then the line ending in total 12
        // data masking units.
        sb.append(units.stream().limit(10)
                .map(s -> String.format("%s \u2192 %s", sourceName(s), targetName(s)))
                .map(m -> "\t" + m).collect(Collectors.joining("\n")));

        if (units.size() > 10) {
            sb.append("\n").append("And more (total ").append(units.size()).append(" data masking units)");
        }

        return sb.toString();
    }

    private static String targetName(DataMaskingUnit unit) {
        return unit.getTarget().getDatabase() + "." + unit.getTarget().getCollection();
    }

    private static String sourceName(DataMaskingUnit unit) {
        return unit.getSource().getDatabase() + "." + unit.getSource().getCollection();
    }

    /* TableListener part */

    @Override
    public void onChange(Object row) {
        // A null row is ignored; any other change is re-raised with this job as the row.
        if (row != null) {
            notifyListeners();
        }
    }

    @Override
    public void addListener(TableListener observer) {
        // Null is rejected but duplicates are not, so an observer added twice is called twice per
        // change.
        Objects.requireNonNull(observer, "Cannot add observer: observer is null");
        observers.add(observer);
    }

    @Override
    public void removeListener(TableListener observer) {
        Objects.requireNonNull(observer, "Cannot remove observer: observer is null");
        observers.remove(observer);
    }

    @Override
    public void notifyListeners() {
        for (TableListener observer : observers) {
            observer.onChange(this);
        }
    }
}
