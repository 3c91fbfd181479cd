/*
 * Makes the tab's browser visible again when the browser itself reports a resize, undoing the hide
 * done on tab resizes.
 */
package t3.utils.tutorial;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class BrowserShowListener extends ControlAdapter {

    final TutorialTab tab;

    BrowserShowListener(TutorialTab tab) {
        this.tab = tab;
    }

    @Override
    public void controlResized(ControlEvent e) {
        tab.browser.setVisible(true);
    }
}
