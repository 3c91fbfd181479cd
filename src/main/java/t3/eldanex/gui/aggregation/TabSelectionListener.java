/*
 * Selection listener for the composite's tabs that refreshes what the chosen tab shows: the
 * pipeline tree, the query code tab held in item, or the explain plan. Each branch compares the
 * event's item by identity with one of these tabs, and any other tab is ignored.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.analytics.ActivityLogger;

class TabSelectionListener extends SelectionAdapter {
	final CTabItem item;
	final AggregationComposite owner;

	TabSelectionListener(AggregationComposite owner, CTabItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		if (owner.pipelineTab == e.item) {
			// Passing true also updates the labels of elements that are already shown.
			owner.pipelineEditor.treeViewer.refresh(true);
		}
		else if (item == e.item) {
			// The query code is regenerated only while resultsOutOfDate is false.
			if (!owner.resultsOutOfDate) {
				owner.refreshQueryCode();
			}

			var cl = QueryManagerTab.AGGREGATION_EDITOR.getTabName();
			// Opening the code tab is logged with the aggregation editor's tab name and the last
			// language selected in the application window.
			ActivityLogger.INSTANCE.logOpenedQueryCodeTab(cl, AppWindow.getInstance().getLastSelectedLanguage());
		}
		else if (owner.explainTab == e.item) {
			// Likewise, the explain plan is refreshed only while explainOutdated is false.
			if (!owner.explainOutdated) {
				owner.refreshExplainPlan();
			}
		}
	}
}
