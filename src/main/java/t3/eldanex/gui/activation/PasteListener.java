/*
 * Handles the paste button on the activation code page: it reads the clipboard as a String and, if
 * it is not null, writes it into the page's code field, which fires that field's modify listener.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.Clipboard;

class PasteListener
	extends SelectionAdapter
{
    final TypeCodePage page;
    
    PasteListener(TypeCodePage _page)
    {
        page = _page;
    }

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		String code = (String) Clipboard.getContents();
		if (code != null)
            page.codeField.setText(code);
	}
}
