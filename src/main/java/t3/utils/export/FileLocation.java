/*
 * Wraps the Path of a file an export writes to. fromString parses the string with Paths.get, which
 * throws InvalidPathException for text the file system rejects, and toString gives the path text
 * back.
 */
package t3.utils.export;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file an export writes to.
 */
public final class FileLocation {

    private final Path path;

    private FileLocation(Path path) {
        this.path = path;
    }

    public static FileLocation fromPath(Path path) {
        return new FileLocation(path);
    }

    public static FileLocation fromString(String path) {
        return new FileLocation(Paths.get(path));
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
