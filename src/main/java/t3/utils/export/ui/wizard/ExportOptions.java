package t3.utils.export.ui.wizard;

import java.util.List;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.gui.wizard.ExportSummaryWizard;

/**
 * The export wizard started from the connection tree with nothing exportable selected.
 */
public class ExportOptions extends ExportSummaryWizard {

    public List getSelectedSources() {
        return getSources();
    }

    public ExportFormat getExportOptions() {
        return getFormat();
    }
}
