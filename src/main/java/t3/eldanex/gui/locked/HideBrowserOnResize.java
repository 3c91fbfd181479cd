/*
 * Hides the WelcomeTabWeb's browser on each resize of the control it listens on;
 * ShowBrowserOnResize undoes it.
 */
package t3.eldanex.gui.locked;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class HideBrowserOnResize extends ControlAdapter {
    final WelcomeTabWeb tab;

    HideBrowserOnResize( final WelcomeTabWeb tab ) {
        this.tab = tab;
    }

    @Override
    public void controlResized( ControlEvent e ) {
        tab.browser.setVisible( false );
    }
}
