/*
 * Base tab content for editors tied to one Connection3: it keeps the bound connection, a fallback
 * connection id and a read-only flag, and renders the tab label from the connection's database and
 * collection labels. The connection is either given to the constructor or restored later:
 * runWithConnection schedules resolveConnection, which parses the "connectionId" that
 * writeConnectionInfo stored in a PropertyBag, binds the connection through setConnection, or
 * disables the tab when it is gone. checkServerVersion asks the live connection, or the current
 * CopyOperation bag when none is bound. bindCollectionListener keeps the label in step with the
 * showDbInCollectionTabs setting until the widget is disposed.
 */
package t3.utils.ao.tabs;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ObjectKind;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.AppInfo;
import t3.utils.Feature;
import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;
import t3.utils.docking.WidgetUtils;
import t3.utils.state.CopyOperation;
import t3.utils.state.PropertyBag;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;

public abstract class ConnectionBoundEditor extends TabContent {

    private Connection3 connection;
    private Consumer onConnectionChanged;
    /**
     * Only read by getConnectionId while no connection is bound; resolveConnection and
     * setConnectionId fill it.
     */
    private UUID connectionId = null;
    /**
     * Recomputed on every non-null setConnection, so a value from setReadOnly lasts only until the
     * next connection is bound.
     */
    private boolean readOnly;

    public ConnectionBoundEditor(Composite parent, int style, Connection3 connection) {
        super(parent, style);
        this.connection = connection;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public void setOnConnectionChanged(Consumer onConnectionChanged) {
        this.onConnectionChanged = onConnectionChanged;
    }

    public UUID getConnectionId(){
        return connection != null ? connection.getId() : connectionId;
    }

    public void setConnection(Connection3 connection) {
        this.connection = connection;
        if(connection != null) {
            // Read-only needs both the connection config flag and the READ_ONLY_LOCK feature; if
            // either is missing the flag becomes false, even if setReadOnly(true) had set it.
            boolean roLock = connection.getConfig().isReadOnly() && AppInfo.hasFeature(Feature.READ_ONLY_LOCK);
            readOnly = roLock;
            // A null connection skips the read-only update and the callback, but the label is
            // still refreshed below.
            if (onConnectionChanged != null){
                onConnectionChanged.accept(connection);
            }
        }
        refreshText();
    }

    /**
     * Re-applies the tab's styled text only when it is non-empty and has at least one style range,
     * and clears the tooltip in that case; plain text is left as it is, and a disposed tab is
     * ignored.
     */
    protected void refreshText(){
        DTabItem tab = getTabItem();
        if(WidgetUtils.isDisposed(tab)){
            return;
        }
        StyledString s = tab.getStyledText();
        if (s != null && !s.isEmpty() && s.getStyleRanges().length > 0) {
            tab.setStyledText(s);
            tab.setToolTipText(null);
        }
    }

    public boolean isAvailable(){
        return true;
    }

    public String getDatabaseName(){
        return null;
    }

    public String getDefaultCollectionName() {
        return null;
    }

    protected void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }

    protected boolean isReadOnly() {
        return readOnly;
    }

    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    protected void writeConnectionInfo(PropertyBag props){
        Connection3 connection = getConnection();
        // The id is stored as a string because resolveConnection reads it back with
        // UUID.fromString.
        props.put("connectionId", connection.getId().toString());
        props.put("serverVersion", connection.getServerInfo().getVersion());
    }

    protected void runWithConnection(PropertyBag props, Consumer consumer){
        // The lookup is deferred through scheduleRun; the consumer runs only when a connection was
        // resolved and bound.
        scheduleRun(() -> {
            Connection3 conn = resolveConnection(props);
            if(conn == null){
                return;
            }
            if(consumer != null){
                consumer.accept(conn);
            }
        });
    }
    
    protected Connection3 resolveConnection(PropertyBag props){
        final AppController app = AppWindow.getInstance().getController();
        // The parsed id is kept even when resolution fails, so getConnectionId can still report it
        // while no connection is bound.
        connectionId = UUID.fromString((String)props.get("connectionId"));
        // An id already marked missing disables the tab without another lookup; a failed lookup
        // marks the id, so other tabs restoring the same id take this short path.
        if(app.isMarkedMissing(connectionId) ){
            disable();
            return null;
        } else{
            Connection3 connection = app.getConnection(connectionId, false);
            if(connection != null){
                setConnection(connection);
                return connection;
            }
            app.markMissing(connectionId);
            disable();
            return null;
        }
    }

    /**
     * With a bound connection the answer comes from it; otherwise "serverVersion" must be a
     * three-element List of Integers, passed in order to ServerVersion.of, and a missing bag or
     * any other shape throws IllegalStateException.
     */
    protected boolean checkServerVersion(ServerVersion version){
        if(this.connection != null){
            return connection.supports(version);
        }
        PropertyBag props = CopyOperation.getCurrent();
        if(props == null){
            throw new IllegalStateException();
        }
        if(props.get("serverVersion") instanceof List<?>) {
            List<?> list = (List<?>)props.get("serverVersion");
            if (list == null || list.size() != 3) {
                throw new IllegalStateException();
            }
            ServerVersion connectVersion = ServerVersion.of(((Integer) list.get(0)).intValue(), ((Integer) list.get(1)).intValue(),
                    ((Integer) list.get(2)).intValue());
            return connectVersion.supports(version);
        }
        throw new IllegalStateException();
    }

    public void showCollectionName(String collectionName){
        appendLabel(collectionName, ObjectKind.COLLECTION, "");
    }

    /**
     * Rebuilds the whole label each call as prefix, title, optional database label and ".", then
     * the collection label for the given kind, and passes it through refreshText.
     */
    public void appendLabel(String collectionName, ObjectKind kind, String prefix){
        DTabItem tab = getTabItem();
        if (WidgetUtils.isDisposed(tab)) {
            return;
        }
        StyledString s = new StyledString(prefix);
        s.append(getTitle());
        if(AppSettings.getInstance().isShowDbInCollectionTabs()) {
            s.append(Connection3.databaseLabel(getConnection(), getDatabaseName()));
            s.append(".");
        }
        s.append(Connection3.collectionLabel(getConnection(), getDatabaseName(), collectionName, kind));
        tab.setStyledText(s);
        refreshText();
    }

    protected void showDefaultCollectionName(){
        showCollectionName(getDefaultCollectionName());
    }

    protected void bindCollectionListener(){
        // A label that is already set is kept at bind time; only a blank tab gets the default
        // collection name now.
        if(StringUtils.isBlank(getTabItem().getText())){
            showDefaultCollectionName();
        }
        ChangeListener listener = keys -> {
            if(keys.contains("showDbInCollectionTabs")){
                showDefaultCollectionName();
            }
        };
        
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.addChangeListener(listener);
        // Unregisters on dispose so the settings singleton stops calling into a disposed editor.
        addDisposeListener(e -> appSettings.removeChangeListener(listener));
    }
}
