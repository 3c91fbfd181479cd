/*
 * Holds a script job, which is an id plus an ordered list of ScriptJobUnit objects, and converts
 * it to and from a plain map keyed by "version", "jobId" and "intelliShellScriptJobUnits". The map
 * form also drives copying: copy rebuilds a job from its own toMap output, and duplicate then
 * gives that copy, and each of its units, fresh ids. A static method registers XStream field and
 * type aliases for this class and several related model and export classes, so XStream writes and
 * reads them under the alias names listed there.
 */
package t3.eldanex.gui.script.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.export.ExportContainer;
import t3.utils.export.ExportSettings;

public class ScriptJob {
    private static final int VERSION = 2;
    /**
     * RT holds the job id; it is package-private rather than private.
     */
    UUID RT;
    /**
     * RU is a raw list, cast to ScriptJobUnit wherever it is iterated.
     */
    private List RU;

    public ScriptJob(UUID jobId) {
        this.RU = new ArrayList();
        this.RT = jobId;
    }

    public ScriptJob(Map scriptMap) {
        this.RU = new ArrayList();
        // With a version above 1 the id is stored as its string form, as toMap writes it. With
        // version 1 the map holds a UUID object. Any map without "jobId", or with a version of 0
        // or below, gets a new random id.
        if (scriptMap.containsKey("jobId") && ((Integer) scriptMap.get("version")).intValue() > 1) {
            this.RT = UUID.fromString((String) scriptMap.get("jobId"));
        } else if (scriptMap.containsKey("jobId") && ((Integer) scriptMap.get("version")).intValue() == 1) {
            this.RT = (UUID) scriptMap.get("jobId");
        } else {
            this.RT = UUID.randomUUID();
        }
        // The units key must hold a list of maps, each rebuilt through ScriptJobUnit.fromMap in
        // list order.
        for (Map scriptUnitMap : (List<Map>) scriptMap.get("intelliShellScriptJobUnits")) {
            this.RU.add(ScriptJobUnit.fromMap(scriptUnitMap));
        }
    }

    public UUID getJobId() {
        return this.RT;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this job.
     */
    public void setUnits(List units) {
        this.RU = units;
    }

    /**
     * Returns the live list, not a snapshot.
     */
    public List getUnits() {
        return this.RU;
    }

    public Map toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("version", 2);
        map.put("jobId", this.RT.toString());
        // Each unit is converted with its own toMap into a new list in the same order.
        map.put("intelliShellScriptJobUnits", ((List<ScriptJobUnit>) this.RU).stream().map(unit -> {
            return unit.toMap();
        }).collect(Collectors.toList()));
        return map;
    }

    /**
     * Goes through toMap and the map constructor, so the copy takes the version 2 path and keeps
     * this job's id, while its units are rebuilt by ScriptJobUnit.fromMap.
     */
    public ScriptJob copy() {
        return new ScriptJob(toMap());
    }

    /**
     * The copy shares this job's id until regenerateId replaces it and the unit ids.
     */
    public ScriptJob duplicate() {
        ScriptJob duplicate = copy();
        duplicate.regenerateId();
        return duplicate;
    }

    public void regenerateId() {
        this.RT = UUID.randomUUID();
        // Each unit is also asked to regenerate its own id.
        for (ScriptJobUnit unit : (List<ScriptJobUnit>) this.RU) {
            unit.regenerateId();
        }
    }

    public static void registerConverters(XStream xStream) {
        try {
            // getName returns the same name that was passed in. The lookup only serves to make a
            // renamed or missing field throw.
            xStream.aliasField("IZ", ScriptJob.class, ScriptJob.class.getDeclaredField("RT").getName());
            xStream.aliasField("Ja", ScriptJob.class, ScriptJob.class.getDeclaredField("RU").getName());
            xStream.aliasField("Jb", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("RV").getName());
            xStream.aliasField("fJ", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("Bh").getName());
            xStream.aliasField("Jc", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("RW").getName());
            xStream.aliasField("Jd", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("RX").getName());
            xStream.aliasField("Je", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("RY").getName());
            xStream.aliasField("IA", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("Rz").getName());
            xStream.aliasField("Jf", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("RZ").getName());
            xStream.aliasField("Jg", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("Sa").getName());
            xStream.aliasField("Jh", ScriptJobUnit.class, ScriptJobUnit.class.getDeclaredField("Sb").getName());
            xStream.aliasField("IA", UnitSourceLabel.class, UnitSourceLabel.class.getDeclaredField("Rz").getName());
            xStream.aliasField("Ji", NumberedUnit.class, NumberedUnit.class.getDeclaredField("Sc").getName());
            xStream.aliasField("Gb", NumberedUnit.class, NumberedUnit.class.getDeclaredField("OK").getName());
            xStream.aliasField("Jj", NumberedUnit.class, NumberedUnit.class.getDeclaredField("Sd").getName());
            xStream.aliasField("Jk", ScriptTarget.class, ScriptTarget.class.getDeclaredField("Se").getName());
            xStream.aliasField("Jl", ScriptTarget.class, ScriptTarget.class.getDeclaredField("Sf").getName());
            xStream.aliasField("Jm", TargetValidity.class, TargetValidity.class.getDeclaredField("Sg").getName());
            xStream.aliasField("Jn", TargetValidity.class, TargetValidity.class.getDeclaredField("Sh").getName());
            xStream.aliasField("bsa", ExportSettings.class, ExportSettings.class.getDeclaredField("path").getName());
            xStream.aliasField("boa", ExportSettings.class, ExportSettings.class.getDeclaredField("text").getName());
            // Each aliasType call makes XStream use the given name in place of the class name.
            xStream.aliasType("t3.eldanex.gui.h.a.b.a", ScriptJob.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.b", ScriptJobUnit.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.d", NumberedUnit.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.e", ScriptTarget.class);
            xStream.aliasType("t3.eldanex.gui.h.a.b.f", TargetValidity.class);
            xStream.aliasType("t3.utils.export.u", ExportContainer.class);
            xStream.aliasType("t3.utils.export.w", ExportSettings.class);
        } catch (NoSuchFieldException ex) {
            Logger.error(ex, "Field not found");
        }
    }
}
