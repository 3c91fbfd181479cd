/*
 * One step of a script job: the script text, its source and the connection id taken from it, a
 * target and a target path, an optional unit number, and a label built from the source. Units are
 * made with create or rebuilt from a map by fromMap, and written back with toMap. Export resolves
 * an output path and passes it as text to each registered listener.
 */
package t3.eldanex.gui.script.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.source.ScriptSourceType;
import t3.utils.file.path.PathUtils;

public class ScriptJobUnit {
    /**
     * These field names are looked up by reflection in ScriptJob.registerConverters; renaming one
     * breaks that lookup and every alias registered after it.
     */
    UUID RV;
    UUID Bh;
    String RW;
    String RX;
    UnitSourceLabel RY;
    ScriptSource Rz;
    ScriptTarget RZ;
    private List Sa;
    private Integer Sb;

    /**
     * Used only by fromMap. The source must not be null, since the connection id and the label are
     * taken from it. The target path text is kept as given, even if it differs from the target's
     * description.
     */
    private ScriptJobUnit(UUID unitId, String script, String targetFilePath, ScriptSource source, Integer unitNumber, ScriptTarget target) {
        this.Sa = new ArrayList();
        this.RV = unitId;
        this.Bh = source.getConnectionId();
        this.RW = script;
        this.RX = targetFilePath;
        this.Rz = source;
        this.Sb = unitNumber;
        this.RZ = target;
        setLabel(new UnitSourceLabel(source));
    }

    /**
     * Script, target path, unit number and target stay null until they are set.
     */
    private ScriptJobUnit(UUID unitId, ScriptSource source) {
        this.Sa = new ArrayList();
        this.RV = unitId;
        this.Bh = source.getConnectionId();
        this.Rz = source;
        setLabel(new UnitSourceLabel(source));
    }

    /**
     * A null id is replaced by a random one; the source must not be null.
     */
    public static ScriptJobUnit create(UUID unitId, ScriptSource source) {
        if (null == unitId) {
            unitId = UUID.randomUUID();
        }
        return new ScriptJobUnit(unitId, source);
    }

    public UUID getUnitId() {
        return this.RV;
    }

    public void setLabel(UnitSourceLabel label) {
        this.RY = label;
    }

    public Integer getUnitNumber() {
        return this.Sb;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.Sb = unitNumber;
    }

    public UnitSourceLabel getLabel() {
        return this.RY;
    }

    public UUID getSourceId() {
        return this.Bh;
    }

    public void setSourceId(UUID sourceId) {
        this.Bh = sourceId;
    }

    public String getScript() {
        return this.RW;
    }

    public void setScript(String script) {
        this.RW = script;
    }

    public ScriptSource getSource() {
        return this.Rz;
    }

    public String getTargetFilePath() {
        return this.RX;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.RX = targetFilePath;
    }

    /**
     * Keeps the connection id and the label in step with the new source; setting only the field
     * would leave both describing the old one.
     */
    public void setSource(ScriptSource source) {
        this.Rz = source;
        this.Bh = source.getConnectionId();
        setLabel(new UnitSourceLabel(source));
    }

    public boolean isSourceValid() {
        return null != this.Rz && this.Rz.isValid();
    }

    public ScriptTarget getTarget() {
        return this.RZ;
    }

    public void setTarget(ScriptTarget target) {
        this.RZ = target;
        // The stored path text is replaced with the new target's description; no target, no path.
        this.RX = target == null ? null : target.describe();
    }

    /**
     * Resolves the connection by source id, and the text says so when none is found instead of
     * failing. The target must be set, because its description is appended.
     */
    public String describe() {
        ConnectionConfig cfg = ConnectionManager.getInstance().resolveConnection(getSourceId());
        StringBuilder info = new StringBuilder();
        info.append("IntelliShell Script\n\n").append("Source connection (MongoDB):\n\t").append(cfg != null ? cfg.getDisplayName() : "<Connection not found>");
        info.append("\nTarget File path: ").append(getTarget().describe());
        return info.toString();
    }

    public String getFileExtension() {
        return ".txt";
    }

    public void regenerateId() {
        this.RV = UUID.randomUUID();
    }

    public void addListener(Consumer listener) {
        this.Sa.add(listener);
    }

    /**
     * Listeners are called in the order they were added, on the calling thread, each with the
     * resolved path as a string, before the path is returned.
     */
    public Path export(Path targetLocation) {
        Path output = PathUtils.resolve(targetLocation);
        notifyListeners(output);
        return output;
    }

    public void notifyListeners(Path output) {
        this.Sa.forEach((Consumer<Consumer>) consumer -> {
            consumer.accept(output.toString());
        });
    }

    /**
     * The source must be set, or this throws NullPointerException; a unit without a target file
     * has no target entry. Listeners are not written.
     */
    public Map toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("version", 2);
        map.put("unitId", this.RV.toString());
        map.put("script", this.RW);
        map.put("targetFilePath", this.RX);
        map.put("source", this.Rz.toMap());
        map.put("unitNumber", this.Sb);
        map.put("intelliShellScriptTarget", this.RZ == null ? null : this.RZ.toMap());
        return map;
    }

    /**
     * In version 2 maps the id is a string and the source is a map whose "type" names a
     * ScriptSourceType constant; that map is rebuilt through ScriptSourceFactory, and an unknown
     * type makes valueOf throw IllegalArgumentException. Maps with no version or with version 1
     * hold the UUID and ScriptSource objects themselves. The returned unit has no listeners.
     */
    public static ScriptJobUnit fromMap(Map map) {
        UUID unitId;
        if (null != map.get("version") && ((Integer) map.get("version")).intValue() > 1) {
            unitId = UUID.fromString((String) map.get("unitId"));
        } else {
            unitId = (UUID) map.get("unitId");
        }
        String script = (String) map.get("script");
        String targetFilePath = (String) map.get("targetFilePath");
        ScriptSource source = null;
        if (null != map.get("version") && ((Integer) map.get("version")).intValue() > 1) {
            Map sourceMapCopy = (Map) map.get("source");
            source = ScriptSourceFactory.create(ScriptSourceType.valueOf((String) sourceMapCopy.get("type")), sourceMapCopy);
        } else {
            source = (ScriptSource) map.get("source");
        }
        Integer unitNumber = (Integer) map.get("unitNumber");
        // The target map is read without regard to version; a unit without a target file has none.
        ScriptTarget target = map.get("intelliShellScriptTarget") == null ? null : ScriptTarget.fromMap((Map) map.get("intelliShellScriptTarget"));
        return new ScriptJobUnit(unitId, script, targetFilePath, source, unitNumber, target);
    }
}
