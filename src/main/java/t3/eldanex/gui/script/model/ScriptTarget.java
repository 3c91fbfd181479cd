/*
 * An export destination wrapping an ExportContainer, paired with validity state that records
 * whether the destination is usable and, if not, the path text to show instead. Its map form holds
 * the container's map, plus an "invalidPath" entry only for invalid targets.
 */
package t3.eldanex.gui.script.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.export.ExportContainer;

public class ScriptTarget {
    private final TargetValidity Se;
    private ExportContainer Sf;

    /**
     * New targets start valid with no invalid path.
     */
    public ScriptTarget(ExportContainer container) {
        this.Se = TargetValidity.createDefault();
        this.Sf = container;
    }

    public ExportContainer getContainer() {
        return this.Sf;
    }

    public String getContainerType() {
        return this.Sf.getType();
    }

    public Map toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("container", this.Sf.toMap());
        if (!isValid()) {
            map.put("invalidPath", getInvalidPath());
        }
        return map;
    }

    /**
     * Any non-null "invalidPath" marks the target invalid. An invalid target with no stored path
     * is written with an empty string, so it still reads back as invalid.
     */
    public static ScriptTarget fromMap(Map map) {
        ExportContainer ec = ExportContainer.fromMap((Map) map.get("container"));
        ScriptTarget target = new ScriptTarget(ec);
        if (null != map.get("invalidPath")) {
            target.setInvalidPath((String) map.get("invalidPath"));
            target.setValid(false);
        }
        return target;
    }

    /**
     * Only the container counts: two targets with the same container are equal even if one of them
     * is invalid.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        ScriptTarget that = (ScriptTarget) o;
        return Objects.equals(this.Sf, that.Sf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.Sf);
    }

    public String describe() {
        return this.Sf.toString();
    }

    public void setValid(boolean validity) {
        this.Se.setValid(Boolean.valueOf(validity));
    }

    public void setInvalidPath(String invalidPath) {
        this.Se.setInvalidPath(invalidPath);
    }

    public boolean isValid() {
        return this.Se.isValid();
    }

    public String getInvalidPath() {
        return this.Se.getInvalidPath();
    }
}
