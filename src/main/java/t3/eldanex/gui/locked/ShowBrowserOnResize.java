/*
 * Makes the WelcomeTabWeb's browser visible on each resize of the control it listens on, undoing
 * HideBrowserOnResize.
 */
package t3.eldanex.gui.locked;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class ShowBrowserOnResize extends ControlAdapter {
    final WelcomeTabWeb tab;

    ShowBrowserOnResize( final WelcomeTabWeb tab ) {
        this.tab = tab;
    }

    @Override
    public void controlResized(ControlEvent e) {
        tab.browser.setVisible( true );
    }
}
