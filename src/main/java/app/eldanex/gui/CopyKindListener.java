package app.eldanex.gui;

import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.CopyKind;

/**
 * Copies the value, the field or the path of the selected field.
 */
class CopyKindListener extends MenuRunListener
{
	CopyKindListener(MainMenuBuilder owner, CopyKind kind)
	{
		super(() -> {
			DocumentsView docsView = owner.appWindow.getDocumentsView(owner.documentHost);
			if (docsView != null)
			{
				docsView.copy(kind);
			}
		});
	}
}
