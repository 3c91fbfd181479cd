/*
 * Stores the folder and file-name pattern for new file targets plus three free-form option maps,
 * and round-trips them through a plain map. The setters ignore null, so fromMap on a map without
 * "targetFolder" or "fileName" keeps the defaults, the user's home folder and "${collection}".
 */
package t3.utils.export;

import java.util.HashMap;
import java.util.Map;

/**
 * General settings of an export task: the folder and file name pattern of new file targets,
 * path options, and defaults for the units' panels and the units.
 */
public class ExportOptions {

    public static final String DATABASE_FOLDERS = "databaseFolders";
    public static final String HIDE_INCREMENTAL = "hideIncremental";

    /**
     * Defaults to the JVM's user.home system property.
     */
    private String targetFolder = System.getProperty("user.home");
    private String fileName = "${collection}";
    public Map pathOptions = new HashMap();
    public Map formatOptions = new HashMap();
    public Map unitDefaults = new HashMap();

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setDefaultPath(String folder) {
        // A null folder leaves the current one, so a stored map without a folder keeps the
        // default.
        if (folder != null) {
            targetFolder = folder;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setDefaultFilePlaceholder(String fileName) {
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    public ExportOptions copy() {
        return fromMap(toMap());
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("targetFolder", targetFolder);
        map.put("fileName", fileName);
        // Each option map is copied one level deep: adding keys to the returned copies does not
        // change this object, but nested values are shared.
        map.put("pathOptions", new HashMap(pathOptions));
        map.put("formatOptions", new HashMap(formatOptions));
        map.put("unitDefaults", new HashMap(unitDefaults));
        return map;
    }

    public static ExportOptions fromMap(Map map) {
        ExportOptions options = new ExportOptions();
        // A null map gives an object with only the defaults.
        if (map != null) {
            options.setDefaultPath((String) map.get("targetFolder"));
            options.setDefaultFilePlaceholder((String) map.get("fileName"));
            // getOrDefault covers a missing key, and the new HashMap keeps the new object's top
            // level apart from the source map.
            options.pathOptions = new HashMap((Map) map.getOrDefault("pathOptions", new HashMap()));
            options.formatOptions = new HashMap((Map) map.getOrDefault("formatOptions", new HashMap()));
            options.unitDefaults = new HashMap((Map) map.getOrDefault("unitDefaults", new HashMap()));
        }
        return options;
    }
}
