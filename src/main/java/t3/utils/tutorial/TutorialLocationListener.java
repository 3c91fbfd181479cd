package t3.utils.tutorial;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.pmw.tinylog.Logger;

import t3.utils.Platform;

class TutorialLocationListener extends LocationAdapter {

    final TutorialTab tab;

    TutorialLocationListener(TutorialTab tab) {
        super();
        this.tab = tab;
    }

    public void changing(LocationEvent event) {
        // Blocking by default leaves about:blank and the cases re-enabled below as the only
        // locations the browser itself loads.
        if (!event.location.equals("about:blank")) {
            event.doit = false;
        }

        Logger.debug("Browser: location listener: {0}", event);
        if (event.location.startsWith("http://") || event.location.startsWith("https://")) {
            if (Platform.isLinux()) {
                tab.openLink(event.location);
            } else if (event.location.contains("youtube") || event.location.contains("acme-desk.example/videos/")) {
                // videos are played inside the embedded browser
                event.doit = true;
            } else {
                tab.openLink(event.location);
            }
        }

        if (event.location.startsWith("three://tutorial/")) {
            tab.handleTutorialUrl(event.location.substring("three://tutorial/".length()));
        }
    }
}
