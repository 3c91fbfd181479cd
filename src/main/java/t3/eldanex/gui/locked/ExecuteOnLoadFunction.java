package t3.eldanex.gui.locked;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * The page's executeOnLoad() callback: once the page has loaded, the tab sends it its state.
 */
class ExecuteOnLoadFunction extends BrowserFunction {

    final WelcomeTabWeb tab;

    ExecuteOnLoadFunction( final WelcomeTabWeb tab, final Browser browser, final String name ) {
        super( browser, name );
        this.tab = tab;
    }

    @Override
    public Object function( final Object[] arguments ) {
        tab.refresh();
        return null;
    }
}
