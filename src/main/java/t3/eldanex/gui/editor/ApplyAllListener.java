/*
 * Selection listener that calls applySettings on the hint bar's editor each time its widget is
 * selected.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyAllListener extends SelectionAdapter
{
    final HintBar hintBar;

    ApplyAllListener( HintBar hintBar )
    {
        this.hintBar = hintBar;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        hintBar.editor.applySettings();
    }
}
