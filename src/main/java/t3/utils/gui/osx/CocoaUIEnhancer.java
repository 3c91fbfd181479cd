package t3.utils.gui.osx;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the macOS application menu (About, Preferences, Quit) to the application's actions.
 * Other platforms have no such menu, so nothing is attached there.
 */
public class CocoaUIEnhancer {

    private final String appName;

    public CocoaUIEnhancer(String appName) {
        this.appName = appName;
    }

    /** Quit sends SWT.Close to the display; a listener that clears doit keeps the application open. */
    public void attachHandlers(Display display, Listener quitListener, IAction aboutAction, IAction preferencesAction) {
        display.addListener(SWT.Close, quitListener);
        Menu systemMenu = display.getSystemMenu();
        if (systemMenu == null) {
            return;
        }
        for (MenuItem item : systemMenu.getItems()) {
            if (item.getID() == SWT.ID_ABOUT) {
                item.setText("About " + appName);
                item.addListener(SWT.Selection, e -> aboutAction.run());
            } else if (item.getID() == SWT.ID_PREFERENCES) {
                item.addListener(SWT.Selection, e -> preferencesAction.run());
            }
        }
    }
}
