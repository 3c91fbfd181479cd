/*
 * Ties the expire-after field's enabled state to the TTL checkbox and stores the parsed seconds in
 * the model, which is null when unchecked, before notifying the owner.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TtlSelectionListener extends SelectionAdapter
{

	final IndexOptionsPanel panel;

	TtlSelectionListener(IndexOptionsPanel p)
	{
		this.panel = p;
	}

	@Override
	public void widgetSelected(SelectionEvent se)
	{
		panel.expireAfterText.setEnabled(
				panel.ttlButton.getSelection());
		panel.model
				.setExpireAfterSeconds(panel.getExpireAfterSeconds());
		panel.notifyChanged();
	}

}
