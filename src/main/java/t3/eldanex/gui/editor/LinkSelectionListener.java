/*
 * Passes the clicked link's text from the selection event to the panel's linkListener, and does
 * nothing while showLink has not set one.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LinkSelectionListener extends SelectionAdapter
{
    final ConnectionPanel panel;

    LinkSelectionListener( ConnectionPanel panel )
    {
        this.panel = panel;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        if ( panel.linkListener != null )
            panel.linkListener.accept( e.text );
    }
}
