package t3.utils.export.gui.wizard;

import java.util.List;

/**
 * The format (and target) of units for sources dropped on an export tab.
 */
public class MultiSourceSelection extends ExportSummaryWizard {

    public MultiSourceSelection(List sources) {
        super(sources);
    }
}
