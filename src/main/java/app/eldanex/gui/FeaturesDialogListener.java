/*
 * Selection listener that builds a new FEATURES-type splash dialog on the application window's
 * shell, with null as the third argument, and shows it on each click.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.splash.SplashType;
import t3.eldanex.gui.splash.SplashDialog;

class FeaturesDialogListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    FeaturesDialogListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        new SplashDialog(outer.appWindow.getShell(), SplashType.FEATURES, null).show();
    }
}
