package t3.utils.file.path;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the paths users type: "~" and relative paths start at the home folder.
 */
public final class PathUtils {

    private PathUtils() {
    }

    public static Path resolve(Path path) {
        Path home = Paths.get(System.getProperty("user.home"));
        String text = path.toString();
        Path resolved = text.equals("~") ? home : text.startsWith("~/") ? home.resolve(text.substring(2))
                : path.isAbsolute() ? path : home.resolve(path);
        return resolved.normalize();
    }
}
