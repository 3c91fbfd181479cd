/*
 * Reacts to key releases in the index hint spec editor. It recomputes the hint, redraws and
 * notifies listeners only when the text differs from the last seen text, so keys that leave the
 * text unchanged trigger nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class FilterTextKeyListener extends KeyAdapter
{
	final IndexHintComposite owner;

	FilterTextKeyListener(IndexHintComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void keyReleased(final KeyEvent event)
	{
		final IndexHintComposite hintPanel = owner;
		final String text = hintPanel.specEditor.getText();
		if (!text.equals(hintPanel.lastSpecText))
		{
			hintPanel.updateHintValue();
			hintPanel.refreshPanel();
			hintPanel.notifyListeners();
			hintPanel.lastSpecText = text;
		}
	}
}
