package app.eldanex.gui;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.codegen.CodeOrigin;
import t3.utils.analytics.ActivityLogger;

/** Runs the explain request and logs usage when the selected result tab changes. */
class TabSelectionListener extends SelectionAdapter {

    final CollectionTab2 tab;
    final CTabFolder resultsTabFolder;

    TabSelectionListener(final CollectionTab2 tab, final CTabFolder resultsTabFolder) {
        this.tab = tab;
        this.resultsTabFolder = resultsTabFolder;
    }

    @Override
    public void widgetSelected(@SuppressWarnings("unused") final SelectionEvent e) {
        
        // when "explain" tab is visible and explain results need to be updated: refresh view
        if (resultsTabFolder.getSelection() != null && 
        	resultsTabFolder.getSelection().getControl() == 
        		tab.explainView) {
        	
            // Explain runs only when stale. executeRequest sets explainShown and
            // refreshExplainResults clears it, so switching back to the tab does not repeat the
            // request.
            if (!tab.explainShown) {
                tab.runFindRequest();
            }
        }
        
        // "query code" tab was selected
        if (resultsTabFolder.getSelection() != null && 
        	resultsTabFolder.getSelection().getControl() == 
        		tab.queryCodeTab) {
        	
            // Each selection of the Query Code tab is logged with the window's usage context.
            ActivityLogger.INSTANCE.logOpenedQueryCodeTab(
                    CodeOrigin.COLLECTION_TAB.getTabName(),
                    AppWindow.getInstance().getLastSelectedLanguage());
        }
        
    }
}
