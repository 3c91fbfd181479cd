/*
 * Selection listener for the wizard's close button that ends the entire JVM with System.exit(0)
 * instead of closing only the wizard.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExitListener extends SelectionAdapter {

    final ActivationWizard wizard;

    ExitListener(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        System.exit(0);
    }
}
