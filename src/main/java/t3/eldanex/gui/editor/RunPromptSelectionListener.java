/*
 * Runs the shell's prompt when the context-menu item is selected, reaching the shell through the
 * menu listener that created it.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunPromptSelectionListener extends SelectionAdapter
{
    final PromptMenuListener listener;

    RunPromptSelectionListener( PromptMenuListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void widgetSelected( SelectionEvent e )
    {
        listener.shell.runPrompt();
    }
}
