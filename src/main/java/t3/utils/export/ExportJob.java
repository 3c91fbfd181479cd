/*
 * Holds an export job's id, its general options and its list of units, and turns all of it into a
 * nested map and back. copy goes through that map, so the copy's options and units are rebuilt by
 * ExportOptions.fromMap and ExportUnit.fromMap instead of reusing this job's list.
 * getRequiredFeatures scans the units for the features they need.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import t3.utils.Feature;
import t3.utils.export.unit.ExportUnit;

/**
 * An export task's job: its general options and its units.
 */
public class ExportJob {

    private UUID id;
    private ExportOptions options;
    private List<ExportUnit> units;

    public ExportJob(UUID id, ExportOptions options) {
        this.id = id;
        this.options = options;
        this.units = new ArrayList<>();
    }

    /**
     * The id is random, and the given list is copied, so later changes to the caller's list do not
     * reach the job.
     */
    public ExportJob(ExportOptions options, List units) {
        this(UUID.randomUUID(), options);
        this.units = new ArrayList<>(units);
    }

    public UUID getId() {
        return id;
    }

    public void regenerateId() {
        id = UUID.randomUUID();
    }

    public ExportOptions getOptions() {
        return options;
    }

    public void setOptions(ExportOptions options) {
        this.options = options;
    }

    public List getUnits() {
        return units;
    }

    public void setUnits(List units) {
        this.units = new ArrayList<>(units);
    }

    /** The features the units need: their formats, incremental execution and masking. */
    public Set getRequiredFeatures() {
        // An EnumSet ignores duplicates, so ten incremental units still add PYLO once; a unit
        // whose format has no app feature adds nothing for its format.
        Set<Feature> features = EnumSet.noneOf(Feature.class);
        for (ExportUnit unit : units) {
            if (unit.getFormat().getAppFeature() != null) {
                features.add(unit.getFormat().getAppFeature());
            }
            if (unit.isIncremental()) {
                features.add(Feature.PYLO);
            }
            if (unit.isMaskingEnabled()) {
                features.add(Feature.DATA_MASKING);
            }
        }
        return features;
    }

    public ExportJob copy() {
        // The copy keeps the same id, because toMap writes it and fromMap parses it back;
        // regenerateId is what gives a job a new one.
        return fromMap(toMap());
    }

    public Map toMap() {
        List<Map> unitMaps = new ArrayList<>();
        units.forEach(u -> unitMaps.add(u.toMap()));
        // Map.of builds an immutable map and rejects null values, so id and options must be set or
        // this throws NullPointerException.
        return Map.of("id", id.toString(), "options", options.toMap(), "units", unitMaps);
    }

    public static ExportJob fromMap(Map map) {
        // Expects the keys toMap writes: "id" as a UUID string, "options" as a map and "units" as
        // a list of maps; units are added in list order.
        ExportJob job = new ExportJob(UUID.fromString((String) map.get("id")), ExportOptions.fromMap((Map) map.get("options")));
        for (Object unit : (List) map.get("units")) {
            job.units.add(ExportUnit.fromMap((Map) unit));
        }
        return job;
    }
}
