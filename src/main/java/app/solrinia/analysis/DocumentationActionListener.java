/*
 * Toolbar handler that generates documentation from the current results, after a schema explorer
 * feature check and tab activation. It shows an error dialog instead when the analysis processed 0
 * documents.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;

class DocumentationActionListener extends SelectionAdapter {
    final AnalysisTab tab;

    DocumentationActionListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        if (!AppInfo.checkFeature(tab.getShell(), Feature.SCHEMA_EXPLORER)) {
            return;
        }

        tab.onActivated();
        // The count comes from the analysis held by the tab's current results panel.
        if (0L == tab.resultsPanel.analysis.getProcessedCount())
            MessageDialogs.showError(
                    tab.getShell(), "Cannot Generate Documentation", "0 documents processed by schema analyzer. Cannot generate documentation."
            );
        else {
            tab.resultsPanel.generateDocumentation();
        }
    }
}
