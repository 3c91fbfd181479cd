/*
 * Run-button listener that runs the terminal's prompt when selected, the same call the run
 * shortcuts make.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SubmitSelectionListener extends SelectionAdapter
{
    final ShellTerminal shell;

    SubmitSelectionListener( ShellTerminal shell )
    {
        this.shell = shell;
    }

    @Override
    public void widgetSelected( SelectionEvent e ) {
        shell.runPrompt();
    }
}
