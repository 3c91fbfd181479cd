package t3.utils.shell;

import java.io.File;
import java.nio.file.Path;

import t3.utils.AppDirectories;
import t3.utils.Platform;

/**
 * An executable of the mongo shell or the MongoDB tools on disk. No locator (null) stands for the
 * bundled one; bundles live in ~/.3T/tools, one folder per version name.
 */
public class ToolLocator {

    private final String path;

    protected ToolLocator(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The locator of a stored path. An empty path gives null, and so does a path into the bundles
     * folder unless keepBundled, so that the current bundle is used instead.
     */
    public static ToolLocator fromPath(String path, boolean keepBundled) {
        return isKept(path, keepBundled) ? new ToolLocator(path) : null;
    }

    protected static boolean isKept(String path, boolean keepBundled) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        Path bundles = getBundlesDirectory();
        return keepBundled || bundles == null || !new File(path).getAbsolutePath().startsWith(bundles + File.separator);
    }

    /** The folder of the bundled executables, ~/.3T/tools; null when the home folder is unusable. */
    protected static Path getBundlesDirectory() {
        return AppDirectories.resolveFile("tools");
    }

    /**
     * The shell executable of the given version ('mongo' for V50, else 'mongosh'): from its bundle
     * folder, else from node_modules/.bin, else from the PATH, else the bare name left to the system.
     */
    public static ToolLocator locate(ShellVersion version) {
        String exe = (version == ShellVersion.V50 ? "mongo" : "mongosh") + (Platform.isWindows() ? ".exe" : "");
        Path bundles = getBundlesDirectory();
        // The project's build installs mongosh with npm into node_modules/.bin of the working directory.
        String dirs = (bundles == null ? "" : bundles.resolve(version.name()) + File.pathSeparator)
                + Path.of("node_modules", ".bin").toAbsolutePath() + File.pathSeparator + System.getenv().getOrDefault("PATH", "");
        for (String dir : dirs.split(File.pathSeparator)) {
            File file = new File(dir, exe);
            if (!dir.isEmpty() && file.isFile() && file.canExecute()) {
                return new ToolLocator(file.getPath());
            }
        }
        return new ToolLocator(exe);
    }
}
