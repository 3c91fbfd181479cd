package t3.utils.export.gui.wizard;

import t3.utils.export.source.ExportSource;

/**
 * The export wizard for one new unit of an export tab.
 */
public class NewUnitSelection extends ExportSummaryWizard {

    public ExportSource getSource() {
        return (ExportSource) model.selectedSources.get(0);
    }
}
