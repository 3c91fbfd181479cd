package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;

/**
 * Pastes documents into the documents view ("Paste Document(s)"). The click is ignored when the host
 * has no documents view.
 */
class DocumentNewListener extends SelectionAdapter 
{	
	DocumentNewListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		DocumentsView docsView = owner.appWindow.getDocumentsView(owner.documentHost);
		if (docsView != null) 
		{
			docsView.pasteDocuments();
		}
	}
}
