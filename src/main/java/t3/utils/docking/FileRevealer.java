/*
 * Starts the platform's reveal command without waiting for it: open -R on macOS, Explorer with
 * /select on Windows, and elsewhere the desktop opens the folder itself or the file's parent.
 */
package t3.utils.docking;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.program.Program;

import t3.utils.Platform;

/**
 * Shows a file in the system's file manager.
 */
public final class FileRevealer {

    private FileRevealer() {
    }

    public static void reveal(Path path) throws IOException {
        // Absolute, so the command does not depend on the working directory.
        Path file = path.toAbsolutePath();
        if (Platform.isMac()) {
            new ProcessBuilder("open", "-R", file.toString()).start();
        } else if (Platform.isWindows()) {
            new ProcessBuilder("explorer", "/select," + file).start();
        } else {
            Program.launch((Files.isDirectory(file) || file.getParent() == null ? file : file.getParent()).toString());
        }
    }
}
