/*
 * Mouse listener on the pipeline output table: a double-click restores the pipeline output through
 * the same composite the table's opener callback uses.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class OutputTableDoubleClickListener extends MouseAdapter {
	final PipelineOutputTable table;

	OutputTableDoubleClickListener(PipelineOutputTable table) {
		this.table = table;
	}


	@Override
	public void mouseDoubleClick(MouseEvent e) {
		table.panel.queryTab.restorePipelineOutput();
	}
}
