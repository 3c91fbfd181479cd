package t3.common.errors.reporting;

import org.pmw.tinylog.Logger;

import t3.common.diagnostics.crash.CrashFileStore;

/**
 * Handles errors that reach the top of the UI thread: logs them and records them in the crash file,
 * so the next start offers to report the crash.
 */
public final class ErrorReporter {

    public static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void handleCaughtException(Throwable error) {
        Logger.error(error, "Unhandled error on the UI thread");
        CrashFileStore.getInstance().writeCrashFile(error);
    }
}
