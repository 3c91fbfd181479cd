/*
 * An SWT composite that also keeps a reference to the registration page that created it.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.widgets.Composite;

public class BorderedComposite extends Composite {

    final RegistrationPage page;

    public BorderedComposite(RegistrationPage page, Composite parent, int style) {
        super(parent, style);
        this.page = page;
    }
}
