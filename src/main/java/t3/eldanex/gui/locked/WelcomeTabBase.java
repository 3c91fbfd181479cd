/*
 * Common base for the welcome tabs: setFocus always reports success whatever the superclass
 * returns, and refresh, activate and deactivate do nothing until a subclass overrides them.
 */
package t3.eldanex.gui.locked;

import org.eclipse.swt.widgets.Composite;

import t3.utils.ao.tabs.TabContent;

public abstract class WelcomeTabBase extends TabContent {

    protected WelcomeTabBase(Composite parent, int style) {
        super(parent, style);
    }

    /* override */
    @Override
    public boolean setFocus() {
        super.setFocus();
        return true;
    }

    public void refresh() {}

    public void deactivate() {}

    public void activate() {}

}
