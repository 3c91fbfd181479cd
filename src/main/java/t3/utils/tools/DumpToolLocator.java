/*
 * Locates mongodump and mongorestore executables on top of ToolLocator, and when run it prunes the
 * bundles directory. It gathers the names of every ToolVersion and ShellVersion constant and
 * deletes each entry whose file name matches none of them. The shared instance is built with an
 * empty path, while fromPath returns a new locator only when isKept accepts the path, and null
 * otherwise.
 */
package t3.utils.tools;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import t3.utils.shell.ShellVersion;
import t3.utils.shell.ToolLocator;

/**
 * A mongodump or mongorestore executable. The shared instance stands for the bundled tools; run
 * it to delete the bundle folders of versions that are no longer known.
 */
public class DumpToolLocator extends ToolLocator implements Runnable {

    private static final DumpToolLocator BUNDLED = new DumpToolLocator("");

    protected DumpToolLocator(String path) {
        super(path);
    }

    public static DumpToolLocator getInstance() {
        return BUNDLED;
    }

    /** Like ToolLocator.fromPath, for a dump or restore tool. */
    public static DumpToolLocator fromPath(String path, boolean keepBundled) {
        return isKept(path, keepBundled) ? new DumpToolLocator(path) : null;
    }

    @Override
    public void run() {
        Path bundles = getBundlesDirectory();
        // A missing or non-directory bundles path means there is nothing to prune, so run returns
        // quietly.
        if (bundles == null || !Files.isDirectory(bundles)) {
            return;
        }
        Set<String> known = new HashSet<>();
        for (ToolVersion version : ToolVersion.values()) {
            known.add(version.name());
        }
        for (ShellVersion version : ShellVersion.values()) {
            known.add(version.name());
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(bundles)) {
            for (Path entry : entries) {
                // Compares the bare file name with the constant names, so a folder named after any
                // known tool or shell version survives; any other entry, plain files included, is
                // force-deleted.
                if (!known.contains(entry.getFileName().toString())) {
                    FileUtils.forceDelete(entry.toFile());
                    Logger.info("Removed old bundle " + entry);
                }
            }
        } catch (IOException e) {
            Logger.error(e, "Cannot remove old bundles in " + bundles);
        }
    }
}
