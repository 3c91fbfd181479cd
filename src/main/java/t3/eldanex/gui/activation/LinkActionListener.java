/*
 * Adapter that runs a stored Runnable each time the link it is attached to is selected, as wired
 * up by RegistrationPage.addLink.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LinkActionListener extends SelectionAdapter {

    final RegistrationPage page;
    final Runnable action;

    LinkActionListener(RegistrationPage p, Runnable runnable) {
        this.page = p;
        this.action = runnable;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        action.run();
    }
}
