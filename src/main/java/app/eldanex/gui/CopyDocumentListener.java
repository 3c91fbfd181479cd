package app.eldanex.gui;

import t3.utils.docsview.DocumentsView;

/**
 * Copy Document(s): copies the selected documents as JSON.
 */
class CopyDocumentListener extends MenuRunListener
{
	CopyDocumentListener(MainMenuBuilder owner)
	{
		super(() -> {
			DocumentsView docsView = owner.appWindow.getDocumentsView(owner.documentHost);
			if (docsView != null)
			{
				docsView.copyDocuments();
			}
		});
	}
}
