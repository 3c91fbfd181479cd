package t3.eldanex.gui.locked;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.pmw.tinylog.Logger;

import t3.utils.HelpLinks;
import t3.utils.Platform;
import t3.utils.analytics.ActivityLogger;

class BrowserLocationHandler extends LocationAdapter {
    final WelcomeTabWeb tab;

    BrowserLocationHandler( final WelcomeTabWeb tab ) {
        this.tab = tab;
    }

    @Override
    public void changing( final LocationEvent event ) {
        // only about:blank may navigate by default; every other location is handled below
        if ( !event.location.equals( "about:blank" ) ) {
            event.doit = false;
        }

        Logger.debug( "Browser: location listener: {0}", event );
        if ( event.location.startsWith( "http://" ) || event.location.startsWith( "https://" ) ) {
            // Only an exact match with this help link is logged for analytics; the link is still
            // opened below like any other.
            if (HelpLinks.MONGO_ATLAS.getUrl().equals(event.location)) {
                ActivityLogger.INSTANCE.logOpenedMongoAtlasLinkFromQuickstartPage();
            }
            
            // On Linux every web link opens externally, video links included.
            if ( Platform.isLinux() ) {
                tab.openExternalLink( event.location );
            } else if ( event.location.contains( "youtube" ) || event.location.contains( "vendor.example/videos/" ) || event.location.contains( "links.vendor.example/quickstart-video" ) ) {
                // embedded videos are allowed to load inside the browser
                event.doit = true;
            } else {
                tab.openExternalLink( event.location );
            }
        }

        if ( event.location.startsWith( "three://connect/" ) ) {
            tab.handleConnectLink( event.location.substring( "three://connect/".length() ) );
        } else if ( event.location.startsWith( "three://quickoptions/" ) ) {
            tab.handleQuickOptionsLink( event.location.substring( "three://quickoptions/".length() ) );
        } else if ( event.location.startsWith( "three://tasks/" ) ) {
            tab.handleTasksLink( event.location.substring( "three://tasks/".length() ) );
        } else if ( event.location.startsWith( "three://license/" ) ) {
            tab.handleLicenseLink( event.location.substring( "three://license/".length() ) );
        }
    }
}
