package t3.utils.export.wizard.task;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.gui.wizard.ExportSummaryWizard;

/**
 * The export wizard started from the main window.
 */
public class ExportSettings extends ExportSummaryWizard {

    /** The chosen format. */
    public ExportFormat getTarget() {
        return getFormat();
    }
}
