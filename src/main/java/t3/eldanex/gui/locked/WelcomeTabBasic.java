/*
 * Shows a fallback welcome tab: a centred label telling the user to connect and how to turn the
 * quickstart page back on. getOrCreate first tries to rebuild the tab from saved state stored
 * under its state id, and otherwise builds it fresh and registers its state. Restoring goes
 * through WelcomeTabBasicDescriptor back into the package-private constructor.
 */
package t3.eldanex.gui.locked;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.state.CopyOperation;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * This tab currently provides basic instructions and links which allow
 * a novice user to connect to a server.
 **/
public final class WelcomeTabBasic extends WelcomeTabBase {
    /**
     * Key used both to load saved state and as the state id.
     */
    private static final String tabType = "WelcomeTabBasic";

    public static WelcomeTabBasic getOrCreate( Composite parent ) {
        final PropertyBag descriptor = JsonReader.getInstance().load( tabType );
        final ParamMap constructionParams = new ParamMap( "parent", parent );
        WelcomeTabBasic quickstartTab = CopyOperation.restore( WelcomeTabBasic.class, descriptor, constructionParams );
        // A null result means no saved tab could be restored, so a fresh one is built and
        // registers its own state.
        if ( quickstartTab == null ) {
            quickstartTab = new WelcomeTabBasic( parent );
            quickstartTab.registerState();
        }
        return quickstartTab;
    }

    private WelcomeTabBasic( Composite parent ) {
        super( parent, SWT.NONE );
        setLayout( LayoutBuilder.create().columns( 1 ).equalWidth( false ).build() );

        // Empty labels above and below the text grab the spare vertical space, which keeps the
        // instructions in the vertical middle.
        new Label( this, SWT.NONE ).setLayoutData( LayoutDataBuilder.swtDefaults().align( 4, 4 ).span( 1, 1 ).grab( true, true ).build() );

        final Label installationInstructions = new Label( this, SWT.CENTER );
        installationInstructions.setLayoutData( LayoutDataBuilder.swtDefaults().align( 4, SWT.CENTER ).span( 1, 1 ).grab( true, false ).build() );
        installationInstructions.setText( "Click on the \"Connect\" icon to connect to a database server\n\n"
                + describeEnableHint( "quickstart", "Preferences > Online > Enable Quickstart page" ) );

        new Label( this, SWT.NONE ).setLayoutData( LayoutDataBuilder.swtDefaults().align( 4, 4 ).span( 1, 1 ).grab( true, true ).build() );
    }

    /**
     * Example: ("quickstart", "Preferences > Online > Enable Quickstart page") gives "To enable
     * quickstart, go to Preferences > Online > Enable Quickstart page".
     */
    private String describeEnableHint( final String feature, final String configPage ) {
        return String.format( "To enable %s, go to %s", feature, configPage );
    }

    /**
     * Restore path: the descriptor carries nothing, so only the "parent" entry of the params is
     * used.
     */
    WelcomeTabBasic( WelcomeTabBasicDescriptor descriptor, ParamMap constructionParams ) {
        this( ( Composite )constructionParams.get( "parent" ) );
    }

    @Override
    public String getStateId() {
        return tabType;
    }

    public final WelcomeTabBasicDescriptor newDescriptor() {
        return new WelcomeTabBasicDescriptor();
    }

    @Override
    public PropertyBag getState() {
        // Each call yields a new empty descriptor; the tab keeps no state beyond its type.
        return newDescriptor();
    }
}
