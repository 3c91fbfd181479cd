/*
 * Hides the tab's browser whenever the tab it listens on is resized; it is paired with
 * BrowserShowListener on Windows.
 */
package t3.utils.tutorial;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class BrowserHideListener extends ControlAdapter {

    final TutorialTab tab;

    BrowserHideListener(TutorialTab tab){
        this.tab = tab;
    }

    @Override
    public void controlResized(ControlEvent e) {
        tab.browser.setVisible(false);
    }
}
