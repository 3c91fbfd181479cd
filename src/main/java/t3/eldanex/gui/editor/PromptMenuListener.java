/*
 * Adds a Run Prompt item to the prompt's context menu each time the menu is shown. A separator
 * goes first only if the menu already has items. The item shows Enter as its accelerator, runs the
 * prompt through RunPromptSelectionListener, and is enabled only when the host says a prompt can
 * run.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.icons.IconLoader;

class PromptMenuListener extends MenuAdapter
{
    final ShellTerminal shell;
    final Menu menu;

    PromptMenuListener( ShellTerminal shell, Menu menu )
    {
        this.shell = shell;
        this.menu = menu;
    }

    @Override
    public void menuShown( MenuEvent e )
    {
        if ( menu.getItems().length > 0 )
            new MenuItem(menu, SWT.SEPARATOR);
        MenuItem runItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        runItem.setText("Run Prompt");
        runItem.setImage( IconLoader.load(IconName.Run) );
        runItem.setAccelerator(SWT.CR);
        runItem.addSelectionListener( new RunPromptSelectionListener(this));
        runItem.setEnabled(shell.getHost().canRunPrompt());
    }
}
