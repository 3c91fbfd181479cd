package app.eldanex.gui;

import t3.eldanex.gui.tabs.TabSupport;
import t3.utils.docsview.DocsProvider;

/**
 * Copy Value As Text: copies the selected text or value of the documents view, or what the tab
 * copies when it shows no documents.
 */
class CopyValueAsTextListener extends MenuRunListener
{
	CopyValueAsTextListener(MainMenuBuilder owner)
	{
		super(() -> {
			DocsProvider docs = owner.appWindow.findDocsProvider(owner.documentHost);
			TabSupport support = owner.appWindow.getTabSupport(owner.documentHost);
			if (docs != null)
			{
				docs.getDocumentsView().copyValueAsText();
			}
			else if (support != null)
			{
				support.copy();
			}
		});
	}
}
