/*
 * Shows a one-row breadcrumb of user, server, database, collection/view/bucket and then either an
 * index or a bookmark/file entry, each part being an icon, a text row and a separator. The
 * constructor only stores the logical values, and a subclass must then call build once; build
 * creates the widgets left to right and asks the subclass for each text row. Afterwards, setters
 * change the logical fields and show or hide parts through setControlHidden, which also drops
 * hidden controls from the grid layout. A dispose listener clears the logical fields and disposes
 * the widgets.
 */
package app.eldanex.gui;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import org.apache.tika.utils.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.TextUtils2;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionIcons;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.StyledLabel;
import t3.utils.docking.WidgetUtils;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public abstract class AbstractDatabaseInfoBar extends Composite {

	private Label userIcon;
    private Label userLabel;	
    private Label serverIcon;
    private Label databaseIcon;
	private Label collectionIcon;
	private Label bookmarkIcon;	
	private Composite hostRow; // host text
	private Composite databaseRow; // database text
	private Composite collectionRow; // collection text
	private Composite indexRow; //index text if any...
	private Composite bookmarkRow; //bookmark text
    private StyledLabel bookmarkLabel;
    private Label bookmarkSeparator;
    private Label userSeparator;
    protected Label databaseSeparator;
    protected Label collectionSeparator;
    protected Label indexSeparator;
    
	/** logical information **/
	private Connection3 connection;
	private String fallbackUser;
	private String database;
	private String collection;
	private String index; //index name if any
	private String bookmarkName;
	private HistoryItem bookmark;
	private Boolean timeSeries;
	private String connectionLabel;
	private boolean modified;
	
	/**
	 * whether the information bar shows an opened file instead of a bookmark
	 */
	private boolean file = false;
    
    private Menu contextMenu;
	private ObjectKind barType;

    
	protected AbstractDatabaseInfoBar(Composite parent, int style, Connection3 connection,
			String database, String collection, Optional<String> index) {
		super(parent,style);
		this.connection = connection;
		this.database = database;
		this.collection = collection;	
		// No widgets exist yet, so each setControlHidden call returns early on a null control and
		// only the layout pass runs.
		this.refreshVisibility();
		
		// index is set only when present and otherwise stays null; build uses that null to choose
		// between the index part and the bookmark part.
		index.ifPresent((value) -> this.index = value);
	}
		    
	/**
	 * Children are appended in creation order, so the call order here fixes the column order. The
	 * bookmark widgets exist only when there is no index, and setFile, setBookmark and setModified
	 * dereference bookmarkLabel, so they expect a bar built that way.
	 */
	protected void build(ObjectKind type) {

		barType = type;
		
		createUserDetails();
		createServerDetails();
		createDatabaseDetails();
		createTypeDetails(type);
		
		if (index != null)
			createIndexDetails();
		else
			createBookmarkDetails();		
		
		// handle disposal by clearing logical references 
		addDisposeListener(dispEvent -> clear());
		
	}
	
	/**
	 * Builds icon, label, separator and spacer first, then lets refreshUser hide them all when no
	 * user name is known.
	 */
	private void createUserDetails() {
		
		userIcon = new Label(this, SWT.NONE);
		userIcon.setImage(IconLoader.load(IconName.UserColor));
		userIcon.setLayoutData(LayoutDataBuilder.create().build());
	
		userLabel = new Label(this, SWT.NONE);
		userLabel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).indent(0, 1).grab(false, false).build());

		// Kept in a field so setUserLabel can dispose this menu when the user name becomes empty.
		this.contextMenu = WidgetUtils.installContextMenu(userLabel);

        userSeparator = this.createSeparator();
		this.createSpacer();

		// toggles visibility if there isn't any user
		this.refreshUser();
		
	}
	
	private void createServerDetails() {
		
        serverIcon = new Label(this, SWT.NONE);
        // Must follow the Label creation, since updateServerIcon sets the image on serverIcon.
        this.updateServerIcon();
		
        hostRow = this.createHostRow();
        
		this.databaseSeparator = this.createSeparator();

		this.createSpacer();
        
        // With no database the separator after the host would lead to nothing, so it starts
        // hidden.
        if (Strings.isNullOrEmpty(this.database)) {
            setControlHidden(this.databaseSeparator, true);
        }
	}
		
	private void createDatabaseDetails() {
		
        this.databaseIcon = new Label(this, SWT.NONE);
		this.databaseIcon.setImage(IconLoader.load(IconName.Database));
		
		databaseRow = this.createDatabaseRow();
		
        if (Strings.isNullOrEmpty(this.database)) {
            setControlHidden(databaseIcon, true);
        }

        this.collectionSeparator = this.createSeparator();

		// The plain spacer after the collection separator is kept as indexSeparator so
		// refreshVisibility can hide it together with the collection part.
		this.indexSeparator = this.createSpacer();
        
        // collectionRow and collectionIcon do not exist yet, so only the two separators are
        // affected here; they are hidden while the collection name is null or empty.
        refreshVisibility();
        
	}

	public void hideSeparators() {
        this.setControlHidden(this.databaseSeparator, true);
		this.setControlHidden(this.collectionSeparator, true);
	}
	
	
	private Label createSeparator() {

		Label separator = new Label(this, SWT.NONE);
		separator.setImage(IconLoader.load(IconName.BreadcrumbSeparator));
		separator.setLayoutData(LayoutDataBuilder.create().build());
		
		return separator;
	}
	
	/**
	 * An empty label that fills one grid column between breadcrumb parts.
	 */
	private Label createSpacer() {
		return new Label(this, SWT.NONE);
	}
		
	/**
	 * Tri-state: null means not yet determined, and updateCollectionIcon then asks the connection.
	 */
	public Boolean getTimeSeries() { return this.timeSeries; }
	
	public void setTimeSeries(Boolean value) { this.timeSeries = value; }
	
	
	/**
	 * COLLECTION and COLLECTION_MODIFIABLE take their icon from updateCollectionIcon, VIEW gets
	 * the view icon, and every other kind falls through to the bucket icon.
	 */
	private void createTypeDetails(ObjectKind type) {
        this.collectionIcon = new Label(this, SWT.NONE);
        
		if (ObjectKind.COLLECTION.equals(type) || ObjectKind.COLLECTION_MODIFIABLE.equals(type)) {
			this.updateCollectionIcon();
		}
		else if (ObjectKind.VIEW.equals(type))
			this.collectionIcon.setImage(IconLoader.load(IconName.OpenConnectionsTreeView));
		else //BUCKET
			this.collectionIcon.setImage(IconLoader.load(IconName.OpenConnectionsTreeGridFsBucket));
        
        collectionRow = this.createCollectionRow(type);
		this.refreshVisibility();

	}
	
	/**
	 * The separator, spacer and icon here are not kept in fields, so later visibility changes
	 * never touch them.
	 */
	private void createIndexDetails() {

		this.createSeparator();
		this.createSpacer();        
		
		Label indexIcon = new Label(this, SWT.NONE);
        indexIcon.setImage(IconLoader.load(IconName.Index));
                
        indexRow = this.createIndexRow();
 		
	}
	
	private void createBookmarkDetails() {

		this.bookmarkSeparator = this.createSeparator();
		this.createSpacer();
    	bookmarkIcon = new Label(this, SWT.NONE);
        bookmarkIcon.setImage(IconLoader.load(IconName.LoadBookmark));
        bookmarkRow = this.createBookmarkRow();
        
        // hide by default
        setControlHidden(bookmarkSeparator, true);
        setControlHidden(bookmarkIcon, true);
		
	}

	protected abstract Composite createHostRow();
	
	protected abstract Composite createDatabaseRow();
	
	protected abstract Composite createCollectionRow(ObjectKind type);

	protected abstract Composite createIndexRow();

	public abstract void updateInfoText();
	
	/**
	 * bookmarkLabel is private and assigned only here, so the bookmark setters rely on this method
	 * having run.
	 */
	protected Composite createBookmarkRow() {
		
		Composite bookmarkRow = new Composite(this,SWT.NONE);
		
		bookmarkLabel = new StyledLabel(bookmarkRow, SWT.NONE);
		bookmarkLabel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).build());
		bookmarkRow.setLayout(LayoutBuilder.create().build());
		WidgetUtils.installContextMenu(bookmarkLabel);

		return bookmarkRow;
	}
	
	public abstract void reload(Connection3 connection);
	
	/**
	 * The connection's current user wins; otherwise fallbackUser, the last non-empty name passed
	 * to setUserLabel; otherwise "". The result is never null.
	 */
	protected String getUser() {
		
		if (this.connection != null && this.connection.getCurrentUser() != null)
			return this.connection.getCurrentUser().getName();
		
		return Objects.requireNonNullElse(fallbackUser, "");
	}
	
	protected void refreshUser() {
        setUserLabel(getUser());
	}

	/**
	 * An empty or null name hides icon, label and separator and disposes the context menu; a
	 * non-empty name shows them, installs a new menu and remembers the name as fallback for
	 * getUser.
	 */
	protected void setUserLabel(String userName) {

		if (Strings.isNullOrEmpty(userName)) {
			
	        userLabel.setText("");
			this.setControlHidden(userIcon, true);
	        this.setControlHidden(userLabel, true);
	        this.setControlHidden(userSeparator, true);
			if (this.contextMenu != null)
				this.contextMenu.dispose();
			this.contextMenu = null;
        } else {
    		this.fallbackUser = userName;        	
	        userLabel.setText(userName);
	    	setControlHidden(userIcon, false);        	
	        setControlHidden(userLabel, false);
	        this.setControlHidden(userSeparator, false);
			this.contextMenu = WidgetUtils.installContextMenu(userLabel);
        }
	}
	
	/**
	 * exclude on GridData makes the grid layout skip the control, so a hidden part leaves no empty
	 * column; other layout data only toggles visibility. The layout is not redone here, so callers
	 * run layout afterwards.
	 */
	protected void setControlHidden(Control control, boolean hide) {
		if(control == null)
			return;
    	control.setVisible(!hide);
        if(!(control.getLayoutData() instanceof GridData))
        	return;        
        ((GridData)control.getLayoutData()).exclude = hide;  	
	}
	
    /**
     * Logical fields are reset through the setters, then icons, the user menu and each row with
     * its children are disposed.
     */
    private void clear() {
    	barType = null;
		setConnection(null);
		setDatabase(null);
    	setCollection(null);
    	setIndex(null);
    	
    	this.userIcon.dispose();
    	this.userLabel.dispose();
    	this.serverIcon.dispose();
    	this.databaseIcon.dispose();
    	this.collectionIcon.dispose();
    	
    	if (this.contextMenu != null)
    		this.contextMenu.dispose();
    	
    	disposeRow(hostRow);
    	disposeRow(databaseRow);
    	disposeRow(collectionRow);
    	disposeRow(indexRow);
    	disposeRow(bookmarkRow);
    	    
    }
    
    private void disposeRow(Composite row) {
    	// indexRow or bookmarkRow is null when its part was never built.
    	if (row == null)
    		return;
    	for (Control child : row.getChildren()) {
    		child.dispose();
    	}
    	row.dispose();
    	
    }
        
    public void updateServerIcon() {
    	
    	if (this.connection != null)
    		this.serverIcon.setImage(ConnectionIcons.getServerImage(AppInfo.hasFeature(Feature.READ_ONLY_LOCK) && this.connection.getServerInfo().isReadOnly()));
    	else
    		this.serverIcon.setImage(IconLoader.load(IconName.Server));
    		
	}

	public void updateCollectionIcon() {
		
		// The lookup runs only while the flag is null; without a connection it stays null and is
		// tried again on the next call.
		if (this.timeSeries == null)
			if (this.connection != null)
				this.timeSeries = this.connection.isTimeSeries(this.database, this.collection);		
		this.setCollectionIcon(this.timeSeries);

	}
    	
    private void setCollectionIcon(Boolean isTimeSeries) { 
    	collectionIcon.setImage(IconLoader.load(IconName.OpenConnectionsTreeCollection));
    }
	
	
	// component properties
	
	protected static int spacing = 18;
	
	public Connection3 getConnection() { return this.connection; }
	
	public String getDatabase() { return this.database; }
	
	public String getCollection() { return this.collection; }
	
	public String getIndex() { return this.index; }
	
	public String getBookmarkName() { return this.bookmarkName; }
	
	public boolean isFile() { return this.file; }
	
    public HistoryItem getBookmark() { return this.bookmark; }
    
    protected String getConnectionLabel() { 
    	// An explicit label wins; when it is null or empty the server display name is used, and
    	// the result is null if neither is set.
    	if (Strings.isNullOrEmpty(this.connectionLabel) && this.connection != null)
    		return this.connection.getServerInfo().getDisplayName();
    	
    	return this.connectionLabel;
    }

    
    // widget row accessors
    
	/**
	 * this is meant for subclasses to retrieve the host row
	 * @return - host row
	 */
	protected Composite getHostRow() { return this.hostRow; }
	
	protected Composite getDatabaseRow() { return this.databaseRow; }
	
	protected Composite getCollectionRow() { return this.collectionRow; }
	
	protected Composite getIndexRow() { return this.indexRow; }

	protected Label getServerIcon() { return this.serverIcon; }
	
	protected Label getDatabaseIcon() { return this.databaseIcon; }
	
	protected Label getCollectionIcon() { return this.collectionIcon; }
	
	protected ObjectKind getBarType() { return this.barType; }
	
	
	// component properties
	
	protected void setConnection(Connection3 target) { this.connection = target; }
	
    /**
     * This is for database-level
     * 
     * @param database
     */
    public void setDatabase(String database) { this.database = database; }
    
    /**
     * This is for collection, view, or bucket names
     * @param collection
     */
    protected void setCollection(String collection) { 
    	this.collection = collection;
    	// Keeps the collection widgets in step with the name, e.g. setting null hides the
    	// collection part.
    	refreshVisibility();
    }
	
	protected void setIndex(String index) { this.index = index; }
	
	protected void setConnectionLabel(String label) { this.connectionLabel = label; }
    

	/**
	 * A null or empty collection hides the collection row, icon, separator and trailing spacer;
	 * layout(true, true) then lays out the bar and all its descendants again.
	 */
	protected void refreshVisibility() {
		boolean hide =  Strings.isNullOrEmpty(collection);
    	setControlHidden(collectionRow,hide);
    	setControlHidden(collectionIcon,hide);
    	setControlHidden(this.collectionSeparator,hide);
    	setControlHidden(this.indexSeparator,hide);
    	layout(true, true);
	}


    /**
     * A blank name leaves file mode and hides the bookmark part. Otherwise only the last path
     * element is shown, e.g. "/tmp/query.js" becomes "query.js", while the escaped form is kept in
     * bookmarkName for the tooltip.
     */
    public void setFile(String fileName) {

		this.modified = false;
    	if(StringUtils.isBlank(fileName)) {
			file = false;
			
            setControlHidden(bookmarkSeparator, true);
            setControlHidden(bookmarkIcon, true);
    		
    		bookmarkLabel.setText("");   		
    		bookmarkName = null;
			layout(true, true);
			this.updateInfoText();
    		return;
    	}
    	
		file = true;
    	
    	// Dropping the bookmark makes the tooltip label this entry as a file.
    	bookmark = null;

    	setControlHidden(bookmarkSeparator, false);
    	setControlHidden(bookmarkIcon, false);
		
		bookmarkName = new File(fileName).getName();

		bookmarkLabel.setText(bookmarkName);
        bookmarkName = TextUtils2.escape(bookmarkName);
		bookmarkIcon.setImage(IconLoader.load(IconName.File));
		
		this.updateInfoText();
		refreshVisibility();		
    	
	}

	
    /**
     * Clears file mode in every case; a null bookmark hides the bookmark part, otherwise the icon
     * is chosen from the bookmark type.
     */
    public void setBookmark(HistoryItem bookmark) {
    	
		this.modified = false;
    	file = false;
    	
    	this.bookmark = bookmark;
    	
    	// user deselected the bookmark
    	if(bookmark == null) {
            setControlHidden(bookmarkSeparator, true);
            setControlHidden(bookmarkIcon, true);
    		bookmarkLabel.setText("");   		
    		bookmarkName = null;
			layout(true, true);
			this.updateInfoText();
    		return;
    	}
    	
    	// user selected a bookmark
    	
    	setControlHidden(bookmarkSeparator, false);
    	setControlHidden(bookmarkIcon, false);
    	
    	// don't store raw bookmark name
    	bookmarkName = bookmark.getEscapedName();
        
		bookmarkLabel.setText(bookmark.getName());

        // Types matched by none of the checks below keep this default icon.
        IconName iconName = IconName.LoadBookmark;
        
		if (JsonText.getTypeName().equals(bookmark.getType()))
			iconName = IconName.QueryBookmark; 
		else if (ChartBookmark.getTypeName().equals(bookmark.getType()))
			iconName = IconName.SQL;
		else if (AggregationBookmarkType.getTypeName().equals(bookmark.getType()))
			iconName = IconName.Aggregation;
		else if (BookmarkDataTableDefaults.getTypeName().equals(bookmark.getType()))
			iconName = IconName.IntelliShell;
		
		bookmarkIcon.setImage(IconLoader.load(iconName));
		this.updateInfoText();
		refreshVisibility();
    }

    /**
     * Acts only when the state really changes and the label is not blank, appending or removing
     * one trailing "*", e.g. "q.js" becomes "q.js*" and back. With a blank label the flag itself
     * also stays unchanged.
     */
    public void setModified(boolean modifiedStatus) {
        
        String text = bookmarkLabel.getText();
        
		if (modified != modifiedStatus && !StringUtils.isBlank(text)) {
            modified = modifiedStatus;
            
            if (modified)
                bookmarkLabel.setText(bookmarkLabel.getText() + "*");
            else
                bookmarkLabel.setText(text.substring(0, text.length()-1));
            
    		layout(true,true);
        }


    }

    
}
