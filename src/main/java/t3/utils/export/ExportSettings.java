package t3.utils.export;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where JSON text is read from (a file, or text taken from the clipboard), and the fields a
 * preview shows.
 */
public class ExportSettings {

    // ScriptJob's XStream aliases name these two fields.
    private String path;
    private String text;
    public List columns;

    public static ExportSettings fromPath(Path path) {
        ExportSettings settings = new ExportSettings();
        settings.path = path.toString();
        return settings;
    }

    public static ExportSettings fromText(String text) {
        ExportSettings settings = new ExportSettings();
        settings.text = text;
        return settings;
    }

    public boolean isFile() {
        return path != null;
    }

    public Reader openReader() throws IOException {
        return isFile() ? Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8) : new StringReader(text);
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("path", path);
        map.put("text", text);
        return map;
    }

    public static ExportSettings fromMap(Map map) {
        ExportSettings settings = new ExportSettings();
        settings.path = (String) map.get("path");
        settings.text = (String) map.get("text");
        return settings;
    }

    @Override
    public String toString() {
        return isFile() ? path : "Clipboard";
    }
}
