/*
 * Restores a BSON dump by running the external mongorestore command against the target's URI,
 * optionally limited to one database or collection. It reports how many documents the tool's
 * output says were restored, and toMap and fromMap carry the entry as a map tagged "bson".
 */
package t3.utils.export.entries;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.utils.connman.Connection3;

/**
 * A BSON dump restored with the mongorestore tool: an archive file or a dump folder.
 */
public class RestoreEntry extends ImportEntry {

    private static final Pattern RESTORED = Pattern.compile("(\\d+) document\\(s\\) restored successfully");

    private final String path;
    private final boolean archive;

    public RestoreEntry(SourceSpec spec, String path, boolean archive) {
        super(spec);
        this.path = path;
        this.archive = archive;
    }

    public String getPath() {
        return path;
    }

    public boolean isArchive() {
        return archive;
    }

    @Override
    public long execute(Connection3 target) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("mongorestore", "--uri", target.getUri(),
                archive ? "--archive=" + path : "--dir=" + path));
        // Without a database the whole dump is restored. With one, an empty or null collection
        // becomes the * wildcard, so database sales gives --nsInclude=sales.*.
        if (getSpec().getDatabase() != null && !getSpec().getDatabase().isEmpty()) {
            command.add("--nsInclude=" + getSpec().getDatabase() + "."
                    + (getSpec().getCollection() == null || getSpec().getCollection().isEmpty() ? "*" : getSpec().getCollection()));
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
        // merging stderr lets one read cover both streams.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("mongorestore failed: " + output);
        }
        Matcher restored = RESTORED.matcher(output);
        // Only the first match of RESTORED counts, and output without one gives 0 even after a
        // zero exit code.
        return restored.find() ? Long.parseLong(restored.group(1)) : 0;
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put("kind", "bson");
        map.put("spec", getSpec().toMap());
        map.put("path", path);
        map.put("archive", archive);
        return map;
    }

    public static RestoreEntry fromMap(Map map) {
        return new RestoreEntry(SourceSpec.fromMap((Map) map.get("spec")), (String) map.get("path"),
                Boolean.TRUE.equals(map.get("archive")));
    }
}
