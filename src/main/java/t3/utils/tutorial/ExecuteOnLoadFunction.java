package t3.utils.tutorial;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Called by the tutorial page once it has loaded; sends the tutorial's content to it.
 */
class ExecuteOnLoadFunction extends BrowserFunction {

    final TutorialTab tab;

    ExecuteOnLoadFunction(TutorialTab tab, Browser browser, String name) {
        super(browser, name);
        this.tab = tab;
    }

    @Override
    public Object function(Object[] arguments) {
        tab.onCreated();
        return null;
    }
}
