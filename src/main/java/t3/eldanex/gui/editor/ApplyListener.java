/*
 * Selection listener that, on every selection of its widget, asks the hint bar's editor to apply
 * its settings.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter
{
    final HintBar hintBar;

    ApplyListener( HintBar hintBar )
    {
        this.hintBar = hintBar;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        hintBar.editor.applySettings();
    }
}
