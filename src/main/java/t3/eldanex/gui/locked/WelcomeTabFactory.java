package t3.eldanex.gui.locked;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.utils.settings.AppSettings;

public class WelcomeTabFactory {

    /**
     * Set by the first failure to build the web tab. From then on, for the rest of the process,
     * only the basic tab is created.
     */
    private static boolean quickstartFailed = false;

    public static WelcomeTabBase createTab( final Composite parent ) {
        if ( quickstartFailed || !AppSettings.getInstance().isQuickstartEnabled() ) {
            return WelcomeTabBasic.getOrCreate( parent );
        }

        // Any Exception, or the SWTError of a missing browser, falls back to the basic tab instead of
        // propagating.
        try {
            return WelcomeTabWeb.create( parent );
        } catch ( final Exception | SWTError ex ) {
            quickstartFailed = true;
            Logger.error( ex, "Unable to create Quickstart tab." );
            return WelcomeTabBasic.getOrCreate( parent );
        }
    }
}
