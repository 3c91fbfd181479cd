package t3.common.diagnostics.crash;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;

/**
 * The crash file in the program folder (~/.3T): written when an error ends the program, removed (and
 * reported) on the next start.
 */
public final class CrashFileStore {

    private static final CrashFileStore INSTANCE = new CrashFileStore();

    private CrashFileStore() {
    }

    public static CrashFileStore getInstance() {
        return INSTANCE;
    }

    public synchronized void writeCrashFile(Throwable error) {
        Path file = AppDirectories.resolveFile("crash.log");
        if (file == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        try {
            Files.writeString(file, Instant.now() + System.lineSeparator() + trace, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e, "Cannot write the crash file " + file);
        }
    }

    /** Removes the crash file; true when there was one, that is, the last run crashed. */
    public synchronized boolean removeCrashFile() {
        Path file = AppDirectories.resolveFile("crash.log");
        try {
            return file != null && Files.deleteIfExists(file);
        } catch (IOException e) {
            Logger.error(e, "Cannot remove the crash file " + file);
            return false;
        }
    }
}
