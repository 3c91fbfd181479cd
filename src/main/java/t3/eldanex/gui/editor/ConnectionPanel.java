/*
 * Shows one of two views in the same slot, either a clickable link line or a database info bar,
 * stacked with a StackLayout so only the top control is visible. showLink, showInfoBar and
 * showConnection pick the top control through showControl. showLink also stores the consumer that
 * LinkSelectionListener calls with the clicked link text. showConnection and refreshConnection
 * push connection details into the info bar. Until one of the show methods runs, no top control is
 * set.
 */
package t3.eldanex.gui.editor;

import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.ObjectKind;
import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

class ConnectionPanel extends Composite
{
    private final Composite stackComposite;
    private final StackLayout stackLayout;
    private final Composite linkComposite;
    private final DatabaseInfoBar infoBar;
    private final Link link;
    /**
     * Set by showLink and read by LinkSelectionListener, which skips the call while it is null.
     */
    Consumer linkListener;

    public ConnectionPanel( Composite parent, int style, String header) {
        super(parent, style);
        setLayout( LayoutBuilder
            .create()
            .margins( 8, 5 )
            .build());
        stackLayout = new StackLayout();
        stackComposite = new Composite(this, SWT.NONE );
        stackComposite.setLayout(stackLayout);
        stackComposite.setLayoutData( LayoutDataBuilder.create().grab(true,false).build());

        // Both this composite and the info bar are children of stackComposite, so the stack layout
        // can switch between them.
        linkComposite = new Composite(stackComposite, SWT.NONE );
        linkComposite.setLayout( LayoutBuilder.create().build() );
        linkComposite.setLayoutData(LayoutDataBuilder.create().grab(true,false).build());
        link = new Link(linkComposite, SWT.NONE );
        link.setText("");
        link.setLayoutData(LayoutDataBuilder.create().grab(true,false).build());
        link.addSelectionListener(new LinkSelectionListener(this));

        infoBar = DatabaseInfoBar.getOrCreate(
            stackComposite,
            null,
            header,
            null,
            ObjectKind.COLLECTION,
            Optional.empty()
        );
    }

    public DatabaseInfoBar getInfoBar()
    {
        return infoBar;
    }

    /**
     * The show is forced, so new link text is laid out even when the link is already on top.
     */
    public void showLink( String aLinkText, Consumer listener )
    {
        linkListener = listener;
        link.setText(aLinkText);
        showControl(linkComposite,true);
    }

    public void showInfoBar()
    {
        showControl(infoBar,false);
    }

    /**
     * The host description is passed with a limit of 44, and the bar is laid out before it is
     * forced to the top.
     */
    public void showConnection( String connectionName, String mongoDbIconName, String user, String url, Connection3 connection ) {
        int serverDescriptionLimit = 44;
        infoBar.connect(connection);
        infoBar.setHostDescription(connectionName, serverDescriptionLimit);
        infoBar.overrideConnectionLabel(mongoDbIconName);
        infoBar.setUserName(user);
        infoBar.setDatabaseLabel(url);
        infoBar.layout(true,true);
        showControl(infoBar,true);
    }

    /**
     * Unless forced, nothing happens when the control is already on top. Redraw is turned off
     * during the relayout and turned back on in finally, even if a layout call throws.
     */
    private void showControl(Control control, boolean force)
    {
        if ( !force && stackLayout.topControl == control )
            return;
        setRedraw( false );
        try {
            stackLayout.topControl = control;
            stackComposite.layout(true, true);
            layout(true,true);
        }
        finally {
            setRedraw( true );
        }
    }

    /**
     * Swaps in a new connection and updates the server icon without changing which view is on top.
     */
    public void refreshConnection( Connection3 conn )
    {
        infoBar.connect(conn);
        infoBar.updateServerIcon();
    }
}
