/*
 * Runs the external mongodump command into the target folder instead of writing documents one by
 * one, so the per-document write hook refuses to run. export builds the argument list from the
 * connection URI, the target path and the source's database and collection names, creates the
 * folder, runs the process with its error stream merged into its output, and fails with that
 * captured output on a nonzero exit. The gzip flag is the only option this unit saves and
 * restores.
 */
package t3.utils.export.options;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.Connection3;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.file.FileExportUnit;
import t3.utils.export.source.ExportSource;

/**
 * A BSON export through the mongodump tool into the target folder; optionally gzipped.
 */
public class MongoDumpOptions extends FileExportUnit {

    private boolean gzip;

    public MongoDumpOptions(ExportSource source) {
        super(source);
    }

    @Override
    public ExportFormat getFormat() {
        return ExportFormat.MONGODUMP;
    }

    @Override
    public String getExtension() {
        // No extension, because the target path is used as the folder that mongodump fills.
        return "";
    }

    public boolean isGzip() {
        return gzip;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    @Override
    public long export(Connection3 connection) throws IOException {
        ExportSource source = getSource();
        List<String> command = new ArrayList<>(List.of("mongodump", "--uri", connection.getUri(), "--out",
                getTarget().getPath().toString()));
        // A blank database or collection name adds no filter, so mongodump dumps the whole server
        // or the whole database.
        if (StringUtils.isNotBlank(source.getDatabaseName())) {
            command.addAll(List.of("--db", source.getDatabaseName()));
        }
        if (StringUtils.isNotBlank(source.getCollectionName())) {
            command.addAll(List.of("--collection", source.getCollectionName()));
        }
        if (gzip) {
            command.add("--gzip");
        }
        Files.createDirectories(getTarget().getPath());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe, and because errors are merged in, the failure message carries mongodump's own
        // error text.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("mongodump failed: " + output);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interruption after it
            // is turned into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("mongodump was interrupted", e);
        }
        // The result counts output lines containing "done dumping", which mongodump prints per
        // finished collection; for example, a dump of two collections gives 2.
        return output.lines().filter(l -> l.contains("done dumping")).count();
    }

    @Override
    protected void write(java.io.Writer out, org.bson.Document document, long index) {
        throw new UnsupportedOperationException("mongodump writes its own files");
    }

    @Override
    protected void writeOptions(Map options) {
        options.put("gzip", gzip);
    }

    @Override
    protected void readOptions(Map options) {
        // A missing or non-Boolean value reads as false.
        gzip = Boolean.TRUE.equals(options.get("gzip"));
    }
}
