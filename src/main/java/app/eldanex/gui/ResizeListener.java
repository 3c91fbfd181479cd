/*
 * On each resize of the query builder, refreshes the tab's actions and stores the current sash
 * weights under the tab's weights setting, unless the sash is already disposed.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

import t3.eldanex.mongodb.query.builder.SplitWeights;

class ResizeListener extends ControlAdapter {

	final CollectionTab2 tab;

	ResizeListener(final CollectionTab2 tab) {
		this.tab = tab;
	}

	public void controlResized(@SuppressWarnings("unused") final ControlEvent e) {

		tab.updateActions();

		if (!tab.queryBuilderSash.isDisposed()) {
			SplitWeights.writeWeights(tab.weightsSetting, tab.queryBuilderSash.getWeights());
		}
	}
}
