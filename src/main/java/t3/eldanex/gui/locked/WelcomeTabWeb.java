package t3.eldanex.gui.locked;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.license.ExpiringLicense;
import t3.common.license.License;
import t3.common.license.NoLicense;
import t3.common.license.account.AccountLicense;
import t3.common.license.dialog.LicenseDialog;
import t3.common.license.free.FreeLicense;
import t3.common.license.trial.TrialLicense;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.AppController;
import t3.schedule.RemoveShortcutListener;
import app.schedule.SavedItem;
import app.schedule.TaskRepository;
import t3.schedule.gui.ToolBarMouseListener;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.HelpLinks;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ConnectionConfig;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.escape.Escapers;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.UiTheme;
import t3.utils.gui.theming.Theme2;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.settings.AppSettings;

/**
 * Quickstart tab rendered in an embedded browser, showing links,
 * recent connections, tasks and quick options.
 **/
public final class WelcomeTabWeb extends WelcomeTabBase {
    /**
     * Package-private so HideBrowserOnResize and ShowBrowserOnResize can toggle its visibility.
     */
    final Browser browser;

    /**
     * Starts true; activate and deactivate only flip it, and the page sees the change the next
     * time a script is built, usually through refresh.
     */
    private boolean tabVisible = true;

    private static final String tabType = "WelcomeTabWeb";

    /**
     * registerState runs only after construction succeeds; if the browser cannot be created the
     * constructor has already disposed the composite and rethrows, which WelcomeTabFactory catches
     * to fall back to the basic tab.
     */
    public static WelcomeTabWeb create( Composite parent ) {
        final WelcomeTabWeb quickstartTab = new WelcomeTabWeb( parent );
        quickstartTab.registerState();
        return quickstartTab;
    }

    private WelcomeTabWeb( Composite parent ) {
    	super( parent, SWT.NONE );

        setLayout( LayoutBuilder.fillDefaults().build() );
        // Theme colour with the system white as fallback, painted behind the browser.
        setBackground( Theme.getColor( "quickstart-background", getDisplay().getSystemColor( SWT.COLOR_WHITE ) ) );

        try {
            browser = new Browser( this, SWT.NONE );
        } catch ( final SWTError e ) {
            // Disposing first keeps a half-built tab out of the parent; rethrowing lets the caller
            // pick a fallback.
            Logger.error( e, "Failed to initialize the Browser" );
            dispose();
            throw e;
        }

        // keep the browser hidden until the first script has been evaluated
        if ( Theme2.INSTANCE.isBrowserHiddenUntilLoaded() ) {
            browser.setVisible( false );
        }

        // on Windows, hide the browser while the tab resizes and show it again once the browser itself is resized
        if ( Platform.isWindows() ) {
            addControlListener( new HideBrowserOnResize( this ) );

            browser.addControlListener( new ShowBrowserOnResize( this ) );
        }

        browser.setLayoutData( LayoutDataBuilder.create().grab( true, true ).build() );
        browser.setJavascriptEnabled( true );
        // Setting doit to false suppresses the browser's context menu.
        browser.addMenuDetectListener((event) -> event.doit = false);

        new ExecuteOnLoadFunction( this, browser, "executeOnLoad" );

        browser.addLocationListener( new BrowserLocationHandler( this ) );

        // Runs last, once every listener is attached.
        loadPage();
    }

    /**
     * Hands the URL to the system's default program; any exception is logged instead of thrown, so
     * a bad link never breaks navigation handling.
     */
    final void openExternalLink( String location ) {
        try {
            Program.launch( location );
        } catch ( final Exception ex ) {
            Logger.error( ex, "Failed to open a link from the quickstart page." );
        }
    }

    /**
     * Restore path used by WelcomeTabWebDescriptor; the descriptor holds nothing, so only the
     * "parent" entry is read. Unlike create, it does not call registerState.
     */
    WelcomeTabWeb( WelcomeTabWebDescriptor descriptor, ParamMap constructionParams ) {
        this( ( Composite ) constructionParams.get( "parent" ) );
    }

    /**
     * Looked up through the application window on every call rather than cached.
     */
    public AppController getConnectionService() {
        return AppWindow.getInstance().getController();
    }

    /**
     * Fills placeholders written as {{NAME}} in the template, e.g. {{JQUERY}} becomes the contents
     * of jquery.js. Any exception while reading or substituting is only logged and setText is
     * never called, so executeScript later finds no executeOnLoad(); in the browser text and
     * evaluates nothing.
     */
    private void loadPage() {
    	try ( InputStream is = WelcomeTabWeb.class.getResourceAsStream( "/t3/eldanex/quickstart/index.html" ) ) {
    		final String mainPage = IOUtils.toString( is, StandardCharsets.UTF_8 );

    		final Map<String, String> substitutions = new HashMap<>();

    		substitutions.put( "STYLING", Theme2.INSTANCE.getStylingCss() );
    		substitutions.put( "OS_STYLING", loadOsStyling() );
    		substitutions.put( "JQUERY", loadJquery() );

    		final String loadedPage = StringSubstitutor.replace( mainPage, substitutions, "{{", "}}" );

            if ( !WidgetUtils.isDisposed( browser ) ) {
    		    browser.setText( loadedPage );
            }
    	} catch ( final Exception ex ) {
    		Logger.error( ex, "Unable to initialize quickstart page." );
    	}
    }

    private String loadJquery() throws IOException {
    	try ( InputStream is = WelcomeTabWeb.class.getResourceAsStream( "/t3/eldanex/quickstart/scripts/jquery.js" ) ) {
    		return IOUtils.toString( is, StandardCharsets.UTF_8 );
    	}
    }

    /**
     * A custom theme gets no OS sheet: the empty string leaves the OS_STYLING placeholder blank.
     * Otherwise macOS gets its own sheet and every other platform the default one.
     */
    private String loadOsStyling() throws IOException {
    	if ( !Theme2.INSTANCE.isCustom() ) {
    		final String filePath = ( Platform.isMac() ) ? "/t3/eldanex/quickstart/styles/os-style-mac.css" : "/t3/eldanex/quickstart/styles/os-style-default.css";

    		try ( InputStream is = WelcomeTabWeb.class.getResourceAsStream( filePath ) ) {
    			return IOUtils.toString( is, StandardCharsets.UTF_8 );
    		}
    	}
    	return "";
    }

    /**
     * Returns at once if the tab or its display is disposed, otherwise posts the script to run
     * later on the UI thread, so callers never block. When it runs it checks the browser again,
     * since it can be disposed in between, and evaluates only if the page text contains
     * executeOnLoad();, which shows the template was loaded. Any failure goes to
     * handleBrowserError.
     */
    final void executeScript( final String script ) {
    	if ( isDisposed() ) return;

    	final Display display = getDisplay();

    	if ( display.isDisposed() ) return;

    	display.asyncExec( () -> {
            try {
                if ( WidgetUtils.isDisposed( browser ) ) return;

                if ( StringUtils.isNotEmpty( browser.getText() ) && browser.getText().contains( "executeOnLoad();" ) ) {
                    browser.evaluate( script );

                    // Runs after every successful evaluate, not just the first.
                    if ( Theme2.INSTANCE.isBrowserHiddenUntilLoaded() ) {
                        browser.setVisible( true );
                    }
                }
            } catch ( final Exception ex ) {
                handleBrowserError( ex );
            }
    	} );
    }

    /**
     * Several calls joined into one script so they evaluate in a single posted task, in this
     * order.
     */
    private void pushFullState() {
        final StringBuilder script = new StringBuilder();
        appendEdition( script );
        appendSubtitle( script );
        appendOptions( script );
        appendLicense( script );
        appendHelp( script );
        executeScript( script.toString() );
    }

    private void pushRecentConnections() {
        final StringBuilder script = new StringBuilder();
        appendRecentConnections( script );
        executeScript( script.toString() );
    }

    private void pushTasks() {
        final StringBuilder script = new StringBuilder();
        appendTasks( script );
        executeScript( script.toString() );
    }

    /**
     * Builds updateRecentConnection(visible,[items]); with one object per recent connection. Names
     * and addresses are escaped for a JavaScript string and then for HTML before going into single
     * quotes. With two connections the loop leaves a trailing comma, as in
     * [{guid:'a',...},{guid:'b',...}, which is cut before closing; with none the call gets [].
     */
    final void appendRecentConnections( final StringBuilder script ) {
        final Collection<ConnectionConfig> connections = getConnectionService().getRecentConnections();

        final StringBuilder buf = new StringBuilder();
        buf.append( "updateRecentConnection(" );
        buf.append( tabVisible + ",[" );

        for ( final ConnectionConfig config : connections ) {
            final String description = Escapers.JS_STRING.escape( config.getName() );
            final String hostnames = Escapers.JS_STRING.escape( config.getAddress(true) );
            final String escapeDescription = StringEscapeUtils.escapeHtml4( description );
            final String escapeHostnames = StringEscapeUtils.escapeHtml4( hostnames );
            final Color color = config.getAppearance().getColor();
            // A connection without a colour sends "default"; pure red, for example, gives
            // rgb(255,0,0).
            final String colorStr = ( color == null ) ? "default" : "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";

            final String recentItemJs = String.format( "{guid:'%s', description:'%s', color: '%s', date: '%s', readonly: '%s'},",
                    config.getId().toString(), escapeDescription, colorStr, escapeHostnames, config.isReadOnly() );
            buf.append( recentItemJs );
        }
        if ( !connections.isEmpty() ) {
            buf.setLength( buf.length() - 1 );
        }
        buf.append( "]);" );
        script.append( buf );
    }

    private void appendOptions( final StringBuilder script ) {
        final String jsScript = buildOptionsScript();
        script.append( jsScript );
    }

    /**
     * Public so option changes can be pushed to the page without a full refresh.
     */
    public void pushOptions() {
        final String js = buildOptionsScript();
        executeScript( js );
    }

    /**
     * The value goes in unquoted, so strings must arrive already quoted, as the theme entry does;
     * e.g. ("whatsnewtab", true, false) gives { optionID: 'whatsnewtab', show: true, value: false
     * }.
     */
    private String optionJson( final String optionID, final boolean show, final Object value ) {
        return "{ optionID: '" + optionID + "', show: " + show + ", value: " + value + " }";
    }

    /**
     * Builds quickOptionsInit(visible,[...]); with five options in a fixed order. The
     * quickstarttab option shows only when the SESSION_RESTORE feature is present and session
     * restore is switched on; staterestoration needs only the feature; the rest always show.
     * getSessionRestore is compared with Boolean.TRUE, so a null setting counts as false.
     */
    private String buildOptionsScript() {
        final boolean quickstarttab = AppSettings.getInstance().isAlwaysShowQuickstart();
        final boolean whatsNewTab = AppSettings.getInstance().isShowWhatsNew();
        final String alphaIconSet = AppSettings.getInstance().getTheme().getAlphabeticString();
        final boolean alphaConn = AppSettings.getInstance().isShowConnectionManager();
        final boolean stateRestore = Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore());

        final StringBuilder buf = new StringBuilder();
        buf.append( "quickOptionsInit(" + tabVisible + ",[" )
                .append( optionJson( "quickstarttab", AppInfo.hasFeature( Feature.SESSION_RESTORE ) && Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore()), quickstarttab ) )
                .append( ", " ).append( optionJson( "whatsnewtab", true, whatsNewTab ) )
                .append( ", " ).append( optionJson( "staterestoration", AppInfo.hasFeature( Feature.SESSION_RESTORE ), stateRestore ) )
                .append( ", " ).append( optionJson( "theme", true, "'" + alphaIconSet + "'" ) )
                .append( ", " ).append( optionJson( "connectionmanager", true, alphaConn ) )
                .append( ", " ).append( "]);" );

        return buf.toString();
    }

    final void appendEdition( final StringBuilder script ) {
    	final License license = AppInfo.getLicense();
    	// A trial license shows a fixed trial label instead of its edition's display string.
    	final String edition = ( license.isTrial() ) ? " - Full product trial" : license.getEdition().displayString();
    	script.append( "updateEdition('" ).append( edition ).append( "');" );
    }

    /**
     * Counts as recurring each task whose trigger is a RemoveShortcutListener. For 3 tasks with 1
     * recurring the text is 3, the word from TextUtils2.pluralize, then "set, of which 1 is
     * recurring."; with none recurring it ends after "set.". The panel shows only when the tab is
     * visible and the TASKS feature is present.
     */
    final void appendTasks( final StringBuilder script ) {
        final List<SavedItem> tasks = TaskRepository.getInstance().getTasks();

        final int total = tasks.size();
        final long recurrent = tasks.stream().filter( ( t ) -> t.getTrigger() instanceof RemoveShortcutListener ).count();

        final StringBuilder buf = new StringBuilder();
        buf.append( "updateTasks(" ).append( tabVisible && AppInfo.hasFeature( Feature.TASKS ) ).append( ", '" );

        final StringBuilder details = new StringBuilder();
        details.append( total ).append( ' ' ).append( TextUtils2.pluralize( "task", total ) ).append( " set" );
        if ( recurrent == 0 ) {
            details.append( "." );
        } else if ( recurrent == 1 ) {
            details.append( ", of which " ).append( recurrent ).append( " is recurring." );
        } else {
            details.append( ", of which " ).append( recurrent ).append( " are recurring." );
        }

        buf.append( details );
        buf.append( "');" );

        script.append( buf );
    }

    /**
     * Whole days from today to the expiry date by epoch-day difference: expiring today gives 0,
     * already expired gives a negative number.
     */
    private int remainingDays( final ExpiringLicense license ) {
        return ( int )( license.getExpiryDate().toEpochDay() - LocalDate.now().toEpochDay() );
    }

    /**
     * On the first run the knowledge-base text replaces any license notice; a null subtitle is
     * sent as an empty string so the page shows none.
     */
    final void appendSubtitle( final StringBuilder script ) {
        final String subtitle;

        if ( AppSettings.getInstance().isFirstRun() ) {
            subtitle = "Get started with the tool using our detailed <a href=\"https://vendor.example/knowledge-base/articles/getting-started/?utm_medium=quickstarttab&utm_campaign=inapp\">Knowledge Base.</a>";
        } else {
            subtitle = computeSubtitle();
        }

        script.append( "updateSubtitle('" + ( subtitle == null ? "" : subtitle ) + "');" );
    }

    /**
     * Returns HTML for a licensing notice, or null for none. An active account subscription, a
     * compulsory license that is neither trial nor expiring, or more than 30 days left all give
     * null. Otherwise the trial branch picks its text by the active license type, a project
     * license points at a buy link, and other expiring licenses at a renew link chosen by license
     * kind.
     */
    private String computeSubtitle() {
        final License compulsoryLicense = AppInfo.getLicense();
        final License activeLicense = AppInfo.getActiveLicense();
        boolean isProjectLicense = false;
        boolean isTrial = compulsoryLicense.isTrial();
        int daysLeft = 0;

        if ( ( activeLicense instanceof AccountLicense ) && ( ( AccountLicense ) activeLicense ).hasActiveSubscription() ) {
            return null;
        }

        if ( isTrial ) {
            final TrialLicense trial = ( TrialLicense ) compulsoryLicense;
            daysLeft = trial.getRemainingDays();
        } else if ( compulsoryLicense instanceof ExpiringLicense ) {
            final ExpiringLicense expiringLicense = ( ExpiringLicense ) compulsoryLicense;
            isProjectLicense = expiringLicense.isProject();
            daysLeft = remainingDays( expiringLicense );
        } else {
            // A free active license needs no notice; any other type found here is logged and also
            // gets none.
            if ( activeLicense instanceof FreeLicense ) {
                return null;
            }
            Logger.warn( "Cannot find license type to compute remaining days " + compulsoryLicense.getName() );
            return null;
        }

        // Inclusive threshold: 30 days left shows a notice, 31 gives null; 0 or negative days
        // still fall in.
        if ( daysLeft <= 30 ) {
            if ( isTrial ) {
                // Example: a trial with 12 days left and a free active license reads "... for 12
                // days, " then a buy link, then the Free edition offer.
                if ( activeLicense instanceof FreeLicense ) {
                    return "Explore the complete set of DataBench tools for " + daysLeft + " days, " + HelpLinks.BUY.toLink( "choose a paid plan" ) + ", or use the Free edition.";
                } else if ( activeLicense instanceof NoLicense ) {
                    return "Your trial is ending in " + daysLeft + " days. Keep the features you need, to work faster and smarter. " + HelpLinks.BUY.toLink( "Get a license." );
                } else {
                    return "Explore the complete set of DataBench tools for " + daysLeft + " days, then use your " + activeLicense.getEdition().displayString() + " edition.";
                }
            } else if ( isProjectLicense ) {
                final HelpLinks links;

                // Account users get the account buy link, everyone else the plain buy link.
                if ( activeLicense instanceof AccountLicense ) {
                    links = HelpLinks.ACCOUNT_BUY;
                } else {
                    links = HelpLinks.BUY;
                }
                return "Your Project license expires in " + daysLeft + " days - " + links.toLink( "get a year of DataBench" ) + " to keep working faster.";
            } else {
                final HelpLinks links;

                // Link picked by active account first, then by compulsory license kind, with the
                // plain renew link as fallback.
                if ( activeLicense instanceof AccountLicense ) {
                    links = HelpLinks.ACCOUNT_RENEW;
                } else if ( compulsoryLicense.isEnterprise() ) {
                    links = HelpLinks.RENEW_ENTERPRISE;
                } else if ( compulsoryLicense.isEnterprise() ) {
                    links = HelpLinks.RENEW_ULTIMATE;
                } else if ( compulsoryLicense.isPro() ) {
                    links = HelpLinks.RENEW_PRO;
                } else {
                    links = HelpLinks.RENEW;
                }

                return "Your license expires in " + daysLeft + " days. Click here to " + links.toLink( "renew your license." );
            }
        }
        return null;
    }

    final void appendLicense( final StringBuilder script ) {
        final StringBuilder buf = new StringBuilder();

        buf.append( "updateMyLicense(" ).append( tabVisible && AppInfo.getActiveLicense().isFree() && !AppInfo.getLicense().isTrial() ).append( ", [" )
                .append( linkItemJson( "link", "three://license/manager", "Manage my license" ) )
                .append( ", " )
                .append( linkItemJson( "link", "https://vendor.example/compare/?&utm_medium=quickstarttab&utm_campaign=inapp", "Compare editions" ) )
                .append( ", " )
                .append( linkItemJson( "link", "https://vendor.example/buy/?&utm_medium=quickstarttab&utm_campaign=inapp", "Buy a license" ) )
                .append( "]);" );

        script.append( buf );
    }

    /**
     * Values go between single quotes as given, e.g. { type: 'link', url: '...', text: 'Manage my
     * license' }.
     */
    private String linkItemJson( final String type, final String url, final String text ) {
        return "{ type: '" + type + "', url: '" + url + "', text: '" + text + "' }";
    }

    final void appendHelp( final StringBuilder script ) {
        // Decided by the compulsory license: a free one gets the free variant of the
        // getting-started video link, and only non-free ones get the manual download item. That
        // video URL matches one of BrowserLocationHandler's in-browser patterns, so outside Linux
        // it loads in the tab rather than externally.
        final boolean isFree = AppInfo.getLicense().isFree();

        final StringBuilder buf = new StringBuilder();
        buf.append( "updateHelpAndLearning(" ).append( tabVisible ).append( ", [" )
                .append( helpItemJson( "videonoembed", "https://vendor.example/webinars/?utm_medium=quickstarttab&utm_campaign=inapp", "Join our free live webinars" ) )
                .append( ", " )
                .append( helpItemJson( "video", "https://links.vendor.example/quickstart-video-starthere" + ( isFree ? "-free" : "" ), "Getting started" ) )
                .append( ", " )
                .append( helpItemJson( "book", "https://vendor.example/knowledge-base/?utm_medium=quickstarttab&utm_campaign=inapp", "Knowledge base" ) )
                .append( ", " )
                .append( helpItemJson( "book", "https://vendor.example/academy/?utm_medium=quickstarttab&utm_campaign=inapp", "Free MongoDB courses" ) )
                .append( ", " )
                .append( helpItemJson( "book", "https://community.vendor.example/?utm_medium=quickstarttab&utm_campaign=inapp", "Join the DataBench community" ) )
                .append( ", " )
                .append( helpItemJson( "link", "https://vendor.example/features/?utm_medium=quickstarttab&utm_campaign=inapp", "DataBench features" ) )
                .append( ", " )
                .append( helpItemJson( "link", "https://vendor.example/knowledge-base/articles/databench-tips-tricks/?utm_medium=quickstarttab&utm_campaign=inapp", "DataBench tips and tricks" ) );

        if ( !isFree ) {
            buf.append( ", " )
                    .append( helpItemJson( "download", "https://vendor.example/power-user-manual/?utm_medium=quickstarttab&utm_campaign=inapp", "DataBench Power User manual: hidden gems that will save you time" ) );
        }

        buf.append( ", " )
                .append( helpItemJson( "headset", "https://survey.example/to/FORM_ID", "Take our DataBench Customer Survey for a chance to win" + " " + "earbud headphones" ) );
        buf.append( "]);" );

        script.append( buf );
    }

    private String helpItemJson( final String type, final String url, final String text ) {
        return "{ type: '" + type + "', url: '" + url + "', text: '" + text + "' }";
    }

    /**
     * Every failure is logged; on macOS nothing more happens. Elsewhere the user is asked each
     * time whether to turn the quickstart page off, and a yes saves that setting, so
     * WelcomeTabFactory builds the basic tab from then on.
     */
    private void handleBrowserError( final Throwable e ) {
        Logger.error( e, "interaction with the browser component has failed." );
        if ( Platform.isMac() ) return;
        if ( MessageDialogs.confirm( getShell(), "Quickstart Page Error", "An error has been encountered in attempting to display the Quickstart Page. If this error happens repeatedly, you may wish to disable the Quickstart Page by deselecting the \"Show 'Quickstart' page when " + AppInfo.getName() + " starts\" option in the 'Online' tab in Preferences.\n\nWould you like to disable the \"Show 'Quickstart' page when " + AppInfo.getName() + " starts\" option now?" ) ) {
            AppSettings.getInstance().setQuickstartEnabled( false );
            AppSettings.getInstance().save();
        }
    }

    final void handleConnectLink( final String location ) {
        switch ( location ) {
            case "manager":
                WidgetUtils.runIfAlive( this, ( Runnable ) () -> getConnectionService().showConnectionManager( true ) );
                break;
            case "new":
                WidgetUtils.runIfAlive( this, ( Runnable ) () -> getConnectionService().newConnection() );
                break;
            case "clear":
                getConnectionService().clearRecentConnections();
                pushRecentConnections();
                break;
            default:
                try {
                    ActivityLogger.INSTANCE.logOpenedConnectionFromQuickstartPage();
                    getConnectionService().connect( UUID.fromString( location ), true );
                } catch ( final IllegalArgumentException ex ) {
                	Logger.error( ex, "Failed to parse the connection target." );
                }
                break;
        }
    }

    final void handleQuickOptionsLink( final String location ) {
        // location looks like type?key=value, e.g. whatsnewtab?value=false gives type whatsnewtab
        // and value false; only the text after the last = counts.
        final String[] parts = location.split( "\\?" );
        final String type = parts[ 0 ];

        if ( type.equals( "theme" ) ) {
            final int start = parts[ 1 ].lastIndexOf( "=" );
            final String value = parts[ 1 ].substring( start + 1 );
            AppSettings.getInstance().setTheme( UiTheme.fromAlphabeticString( value ) );
        } else {
            final int start = parts[ 1 ].lastIndexOf( "=" );
            final String valueString = parts[ 1 ].substring( start + 1 );
            // Boolean.parseBoolean treats anything other than true, in any case, as false.
            final boolean value = Boolean.parseBoolean( valueString );

            switch ( type ) {
                case "quickstarttab":
                    AppSettings.getInstance().setAlwaysShowQuickstart( value );
                    break;
                case "whatsnewtab":
                    AppSettings.getInstance().setShowWhatsNew( value );
                    break;
                case "connectionmanager":
                    AppSettings.getInstance().setShowConnectionManager( value );
                    break;
                case "staterestoration":
                    // The experimental-feature notice appears only when switching it on.
                    if ( value ) {
                        MessageDialog.openInformation( getShell(), "Please send feedback", "Session Restore is currently an experimental feature and may lead to some unexpected behavior. We welcome feedback and we look forward to hearing from you through the feedback toolbar button or via our support channels." );
                    }
                    AppSettings.getInstance().setSessionRestore( value );
                    break;
                case "newiconset":
                default:
                	break;
            }
        }
        // Settings are saved after every link, known type or not.
        AppSettings.getInstance().save();
    }

    final void handleTasksLink( final String location ) {
    	// The tasks window is opened for any location; new also opens the export view when
    	// openTasks returned a listener.
    	final ToolBarMouseListener tools = AppWindow.getInstance().openTasks();

        switch ( location ) {
            case "new":
            	if ( tools != null ) tools.showExport();
            	break;
            case "manager":
            default:
                break;
        }
    };

    final void handleLicenseLink( final String location ) {
        // Only manager acts: it opens the license dialog while the tab is alive.
        switch ( location ) {
            case "manager":
                WidgetUtils.runIfAlive( this, ( Runnable ) () -> LicenseDialog.show( getShell(), false ) );
                break;
            default:
            	break;
        }
    };

    @Override
    public void deactivate() {
        // Only the flag changes; the page sees it on the next refresh.
        tabVisible = false;
    }

    @Override
    public void activate() {
        tabVisible = true;
    }

    @Override
    public void refresh() {
        // Four separate scripts, each posted on its own through executeScript.
        pushFullState();
        pushRecentConnections();
        pushTasks();
        pushOptions();
    }

    /* override */
    @Override
    public boolean setFocus() {
        super.setFocus();
        // Passes focus on to the browser while it is alive; success is reported either way.
        if ( !WidgetUtils.isDisposed( browser ) ) {
        	browser.setFocus();
        }
        return true;
    }

    public WelcomeTabWebDescriptor newDescriptor() {
        return new WelcomeTabWebDescriptor();
    }

    @Override
    public PropertyBag getState() {
        // A fresh empty descriptor each time: the tab saves nothing but its type.
        return newDescriptor();
    }
}
