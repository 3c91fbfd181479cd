package t3.utils.jobs.export;

import org.pmw.tinylog.Logger;

import t3.utils.export.unit.ExportUnit;

/**
 * Told how the units of an export job end; by default the outcome is logged.
 */
public class ExportRunListener {

    public void unitDone(ExportUnit unit, long count) {
        Logger.info("Exported {} documents from {}", count, unit.getSource().getDisplayName());
    }

    public void unitFailed(ExportUnit unit, Throwable error) {
        Logger.warn(error, "Export of {} failed", unit.getSource().getDisplayName());
    }

    public void jobDone() {
    }
}
