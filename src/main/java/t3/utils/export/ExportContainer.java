/*
 * Describes an export destination as a kind string plus an optional path, and converts it to and
 * from a plain map under the keys "type" and "path". Equality and hashing both cover the kind and
 * the path.
 */
package t3.utils.export;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Where a script unit's output goes: a file, or the clipboard.
 */
public class ExportContainer {

    public static final String FILE = "file";
    public static final String CLIPBOARD = "clipboard";

    private final String type;
    private final String path;

    public ExportContainer(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", type);
        map.put("path", path);
        return map;
    }

    public static ExportContainer fromMap(Map map) {
        return new ExportContainer((String) map.get("type"), (String) map.get("path"));
    }

    /** The path of a file, else the kind. */
    @Override
    public String toString() {
        // When the path is null, the kind is shown instead, for example "clipboard".
        return path == null ? type : path;
    }

    @Override
    public boolean equals(Object o) {
        // Kinds compare with equals and paths with Objects.equals, so two containers with the same
        // kind and null paths are equal; hashCode hashes the same two values, which keeps equal
        // containers in the same hash bucket.
        return o instanceof ExportContainer && type.equals(((ExportContainer) o).type)
                && Objects.equals(path, ((ExportContainer) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }
}
