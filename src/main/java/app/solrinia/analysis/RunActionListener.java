/*
 * Handles the Run button. After a feature check and activating the tab, the first run takes query
 * and projection from the options page. Later runs ask for confirmation and take them from the
 * results panel's fields. It logs the run settings, switches the tab to its progress page and
 * passes the tab, target and settings to the service.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.solrinia.CollectionTarget;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.TextUtils2;
import t3.utils.analytics.ActivityLogger;
import t3.utils.gui.dialogs.MessageDialogs;

class RunActionListener extends SelectionAdapter {
    /**
     * False until the first run starts, then stays true even if that run fails or is cancelled.
     * After that, every click asks for confirmation and reads from the results panel.
     */
    private boolean rerun = false;
    final AnalysisTab tab;

    RunActionListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        if (!AppInfo.checkFeature(tab.getShell(), Feature.SCHEMA_EXPLORER)) {
            return;
        }

        // The tab is activated before the confirmation dialog appears.
        tab.onActivated();
        if (
                rerun
                        && !MessageDialogs.confirm(
                        tab.getShell(), "Are you sure?", "Do you really want to re-run the analysis?"
                )) {
            return;
        }

        if (!tab.options.validate()) {
            return;
        }

        String text = rerun
                ? tab.resultsPanel.getQueryText().getText()
                : tab.options.getQuery();
        // collectionName holds the projection text, either from the results panel on reruns or
        // from the options page the first time.
        String collectionName = rerun
                ? tab.resultsPanel.getProjectionText().getText()
                : tab.options.getProjection();
        // Logs only whether query and projection are non-blank, not their text.
        ActivityLogger
                .INSTANCE
                .logRanAnalysisInSolriNia(
                        tab.options.getSamplingMethod().toString(),
                        tab.options.getSampleSize(),
                        tab.options.getScanOptions(),
                        !TextUtils2.isBlank(text),
                        !TextUtils2.isBlank(collectionName));
        // The progress page is shown before the run starts, so the buttons are already disabled. A
        // missing target is passed as null.
        tab.showProgress();
        tab.analysisService.run(tab, tab.getShell(), tab.getTargetOptional().orElse(null), text, collectionName, tab.options.getSamplingMethod(), tab.options.getSampleSize(), tab.options.getScanOptions());
        rerun = true;
    }
}
