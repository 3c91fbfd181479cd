package t3.utils.export.wizard.model;

import java.util.List;

import t3.utils.export.dialog.ExportOptions;
import t3.utils.export.gui.wizard.ExportSummaryWizard;
import t3.utils.export.dialog.ExportFormat;

/**
 * The export wizard of a collection tab: which of the tab's sources, then format and target.
 */
public class ExportRequest extends ExportSummaryWizard {

    public ExportRequest(ExportOptions sourceOptions) {
        model.sourceOptions = sourceOptions;
    }

    public List getExportTasks() {
        return getSources();
    }

    /** The chosen format. */
    public ExportFormat getExportName() {
        return getFormat();
    }
}
