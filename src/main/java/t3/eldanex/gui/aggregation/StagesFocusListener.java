/*
 * Focus listener that marks the stages level as the active tab level whenever its control gains
 * focus; the context menu sets the same level when it opens.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.TabLevel;

class StagesFocusListener extends FocusAdapter {
	final AggregationView panel;

	StagesFocusListener(AggregationView panel) {
		this.panel = panel;
	}


	@Override
	public void focusGained(FocusEvent e) {
		panel.composite.tabLevel = TabLevel.STAGES;
	}
}
