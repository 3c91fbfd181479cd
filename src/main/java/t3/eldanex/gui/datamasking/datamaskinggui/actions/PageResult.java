/*
 * SWT selection handler that displays the owning panel's currently selected result in that panel.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PageResult extends SelectionAdapter{
	final DataMaskingPanel owner;
	PageResult (DataMaskingPanel owner)
	{
		this.owner=owner;
	}
	@Override
	public void widgetSelected(SelectionEvent event) {
		 this.owner.showResult(owner.getSelectedResult());
		 // The result is shown first and the controls are updated only afterwards.
		 this.owner.updateControls();
	}

}
