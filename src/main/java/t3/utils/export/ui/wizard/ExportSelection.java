package t3.utils.export.ui.wizard;

import java.util.List;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.gui.wizard.ExportSummaryWizard;

/**
 * The format (and target) for the items selected in the connection tree.
 */
public class ExportSelection extends ExportSummaryWizard {

    public ExportSelection(List sources) {
        super(sources);
    }

    public ExportFormat getExportOptions() {
        return getFormat();
    }
}
