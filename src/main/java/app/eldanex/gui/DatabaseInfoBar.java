/*
 * Concrete breadcrumb bar that fills the rows with styled labels, or with an editable text field
 * for COLLECTION_MODIFIABLE, and shares one multi-line tooltip across its widgets. getOrCreate
 * first looks for a matching instance through CopyOperation and only builds and registers a new
 * one otherwise. Public setters update the logical field and the widget, rebuild the tooltip and
 * call markModified. saveState writes the shown values under fixed string keys, and the
 * package-private constructor reads those keys back to rebuild the bar.
 */
package app.eldanex.gui;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.TextUtils2;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import app.utils.connman.ConnectionItem;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.StyledLabel;
import t3.utils.docking.StyledTextUtils;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.StyledLabelBinding;

public final class DatabaseInfoBar extends AbstractDatabaseInfoBar implements CopyOperation {

	/**
	 * Integer.MAX_VALUE means no length limit until a caller sets one.
	 */
	private int hostMaxLength = Integer.MAX_VALUE;
    private int nameMaxLength = Integer.MAX_VALUE;

	private static final String typeName = "DatabaseInfoBar";
    
	/**
	 * The lookup parameters carry a null connection, as the restoring constructor also starts
	 * without one. registerInstance is called only for bars created here.
	 */
	public static DatabaseInfoBar getOrCreate(Composite parent, Connection3 connection, String database, String collection,
			ObjectKind type, Optional<String> index) {
		
		ParamMap paramMap = new ParamMap(
				"parent", parent, "style", SWT.NONE,
				"connection", null,
				"database", database,
				"collection", collection,
				"type", type.name(),
				"indexName", index.orElse(null));
		DatabaseInfoBar dbInfoBar = CopyOperation.find(DatabaseInfoBar.class, paramMap);
		
		if (dbInfoBar != null)
			return dbInfoBar;
		
		dbInfoBar = new DatabaseInfoBar(parent,SWT.NONE,connection,database,collection,type,index);
		dbInfoBar.registerInstance();
		
		return dbInfoBar;
	}
			
	private DatabaseInfoBar(Composite parent, int style, Connection3 connection,
			String database, String collection, ObjectKind type, Optional<String> index) {
		
		super(parent,style, connection, database, collection,index);
		
		// Layout and layout data are set before build so the children created there are laid out
		// by this grid.
		setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).grab(true,false).build());
		setLayout(LayoutBuilder.create().spacing(spacing).margins(2, 0).build());
		
		this.build(type);
		// One row: a column for each part of the breadcrumb.
		((GridLayout) getLayout()).numColumns = getChildren().length;
		
		// This first call binds the tooltip to the widgets built so far; later calls only update
		// those bindings.
		this.updateInfoText();

	}

	/**
	 * Empty strings in the state become null, reversing fillState's nullToEmpty, and an empty
	 * index yields Optional.empty so the bookmark part is built. An unknown type name makes
	 * ObjectKind.valueOf throw IllegalArgumentException.
	 */
	DatabaseInfoBar(DatabaseInfoBarState state, ParamMap params) {
		this((Composite)params.get("parent"),
				(int)params.get("style"), 
				null,
				Strings.emptyToNull((String)state.get("database")),
				Strings.emptyToNull((String)state.get("collectionOrView")),
				ObjectKind.valueOf((String)params.get("type")),
				Strings.emptyToNull((String)state.get("index")) == null ? Optional.empty() :
					Optional.of((String)state.get("index")));
		
		// The restored values overwrite the labels built from the constructor arguments, so the
		// tooltip is rebuilt after them.
		this.restoreState(state);
		this.updateInfoText();

	}

	/** The bar's state changed, so it is stored again. */
	private void notifyStateChanged() {
		markModified();
	}

	@Override
	public String getUser() { return super.getUser(); } //NOTE: overriding to promote visibility

	/**
	 * The label must be the row's first child, since getHostLabel reads children[0].
	 */
	@Override
	protected Composite createHostRow() {
		
		Composite hostRow = new Composite(this,SWT.NONE);
		StyledLabel hostLabel = new StyledLabel(hostRow,SWT.NONE);
		
		hostLabel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).grab(false, false)
				.build());
        
        hostLabel.setText(getHostDescription());
		hostRow.setLayout(LayoutBuilder.create().build());

		WidgetUtils.installContextMenu(hostLabel);
		
		return hostRow;
	}
		
	private String getHostDescription() {
		if (getConnection() == null)
			return "";
		return getConnection().getServerInfo().getDisplayName();
	}
		
	@Override
	protected Composite createDatabaseRow() {	
		Composite dbNameRow = new Composite(this,SWT.NONE);
		
		StyledLabel dbNameLabel = new StyledLabel(dbNameRow,SWT.NONE);
		dbNameLabel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).span(1,1).grab(false,false).build());
        
		// Without a database the label stays empty until setDatabaseStyled fills it.
		if (!Strings.isNullOrEmpty(getDatabase()))
	        dbNameLabel.setStyledText(Connection3.databaseLabel(getConnection(), getDatabase()));
		
		dbNameRow.setLayout(LayoutBuilder.create().build());

		WidgetUtils.installContextMenu(dbNameLabel);
		
		return dbNameRow;
	}
	
	/**
	 * For COLLECTION_MODIFIABLE the row holds a Text, otherwise a StyledLabel, both as first
	 * child; getCollectionText only fits the first kind and getCollectionLabel only the others.
	 */
	@Override
	protected Composite createCollectionRow(ObjectKind type) {
		
		Composite collectionNameRow = new Composite(this,SWT.NONE);
		
		if (ObjectKind.COLLECTION_MODIFIABLE.equals(type)) {
			Text collectionText = (Text) WidgetFactory.TEXT.create(collectionNameRow);
			collectionText.setLayoutData(LayoutDataBuilder.create()
					.grab(true, false).indent(4, 2).build());
			if (!Strings.isNullOrEmpty(getCollection()))
				collectionText.setText(getCollection());
			
			// Every edit is pushed into the collection field, and the refreshVisibility override
			// keeps the field visible even when the text is emptied.
			collectionText.addModifyListener(e -> 
					setCollection(collectionText.getText()));

			collectionNameRow.setLayoutData(LayoutDataBuilder.create().grab(true,false).build());
			collectionNameRow.setLayout(LayoutBuilder.fillDefaults().build());
			
		} else { 
		
			StyledLabel collectionNameLabel = new StyledLabel(collectionNameRow,SWT.NONE);
			collectionNameLabel.setLayoutData(LayoutDataBuilder.create()
					.align(SWT.FILL, SWT.CENTER).span(1,1).grab(false,false).build());
			
			if (!Strings.isNullOrEmpty(getCollection()))
				collectionNameLabel.setStyledText(Connection3.collectionLabel(getConnection(), getDatabase(), getCollection(), type));
			
			collectionNameRow.setLayout(LayoutBuilder.create().build());
			collectionNameRow.setLayoutData(LayoutDataBuilder.create().build());
	
			WidgetUtils.installContextMenu(collectionNameLabel);
					   
		}

		return collectionNameRow;
		
	}
	
	@Override
	protected Composite createIndexRow() {
		
		// build calls this only when an index is present, so the null branch is a guard.
		if (this.getIndex() == null)
			return null;
		
		Composite indexNameRow = new Composite(this,SWT.NONE);
		
		Label indexLabel = new Label(indexNameRow,SWT.NONE);
		indexLabel.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.CENTER).span(1,1).grab(false,false).build());
		indexLabel.setText(this.getIndex());
		indexNameRow.setLayout(LayoutBuilder.create().build());

		WidgetUtils.installContextMenu(indexLabel);
		
		return indexNameRow;
	}

	@Override
	protected void refreshVisibility() {
		
		// The editable collection field must stay visible while empty so a name can be typed.
		// During the base constructor getBarType is still null, so the base logic runs then.
		if (ObjectKind.COLLECTION_MODIFIABLE.equals(getBarType()))
			return;
		
		super.refreshVisibility();
	}
	
	public void setHostMaxLength(int maxLength) { this.hostMaxLength = maxLength; }
	
    public void setNameMaxLength(int maxLength) { this.nameMaxLength = maxLength; }

	/**
	 * Applies the limit set by setHostMaxLength.
	 */
	public void connect(Connection3 conn) { this.setConnectionAndHost(conn,hostMaxLength); }
	
    /**
     * The connection is set first because the host text, user name and server icon are all read
     * from it.
     */
    public void setConnectionAndHost(Connection3 conn, int hostMaxLength) {
    	this.setConnection(conn);
    	this.setHostDescription(getHostDescription(),hostMaxLength);
        this.refreshUser();
    	updateServerIcon();
    	notifyStateChanged();
    }
    
    public void setUserName(String userName) {
    	this.setUserLabel(userName);
    	notifyStateChanged();
    }
    
    public void setHostDescription(String description, int maxLength) {
    	this.setHostText(TextUtils2.abbreviate(description, maxLength));
    	notifyStateChanged();
    }
    
    public void overrideConnectionLabel(String label) {
    	this.setConnectionLabel(label);
    	this.updateInfoText();
    	notifyStateChanged();
    }
    
    /**
     * Applies the limit set by setNameMaxLength.
     */
    public void setDatabaseLabel(String label) { this.setDatabaseWithLimit(label, nameMaxLength); }
    
     /**
      * The field is set before the label is built, and the label is middle-abbreviated to
      * maxLength; an empty label hides the database icon and separator.
      */
     public void setDatabaseWithLimit(String database, int maxLength) {
    	this.setDatabase(database);
    	this.setDatabaseStyled(StyledTextUtils.abbreviateMiddle(
    			Connection3.databaseLabel(getConnection(), database), maxLength));
    	this.updateInfoText();
    	notifyStateChanged();
    }
    
    /**
     * setCollection runs first so the visibility and the label use the new name. For the editable
     * kind, setting the Text fires its modify listener, which sets the same name again.
     */
    public void setCollectionDisplay(String collectionORview) {
    	this.setCollection(collectionORview);
    	if (ObjectKind.COLLECTION_MODIFIABLE.equals(getBarType()))
    		this.setCollectionText(Strings.nullToEmpty(collectionORview));
    	else
    		this.setCollectionStyled(Connection3.collectionLabel(getConnection(), getDatabase(), collectionORview,getBarType()));
    	layout(true, true);
    	this.updateInfoText();
    	notifyStateChanged();
    }

    /**
     * Only the field changes; the index row text is not updated.
     */
    public void setIndexName(String indexOrNull) {
    	this.setIndex(indexOrNull);
		notifyStateChanged();
    }
    
	private void setHostText(String label) {
		getHostLabel().setText(label);
	}
	
	/**
	 * A null or empty label hides the database icon and the separator before it; otherwise both
	 * are shown.
	 */
	private void setDatabaseStyled(StyledString label) {
		getDatabaseLabel().setStyledText(label);
        
        // hide database text if empty
        if(label == null || StringUtils.isEmpty(label.getString())) {
        	setControlHidden(getDatabaseIcon(), true);
        	setControlHidden(this.databaseSeparator, true);
        
        } else {
        	setControlHidden(getDatabaseIcon(), false);
        	setControlHidden(this.databaseSeparator, false);
        }

	}

	private void setCollectionStyled(StyledString label) {
		getCollectionLabel().setStyledText(label);
        
        // hide collection text if empty
        if(label == null || StringUtils.isEmpty(label.getString())) {
        	setControlHidden(getCollectionIcon(), true);
        	setControlHidden(this.collectionSeparator, true);
        } else {
        	setControlHidden(getCollectionIcon(), false);
        	setControlHidden(this.collectionSeparator, false);
        }
	}

	private void setCollectionText(String label) {
		getCollectionText().setText(label);
        
        // hide collection text if empty
        if(StringUtils.isEmpty(label)) {
        	setControlHidden(getCollectionIcon(), true);
        	setControlHidden(this.collectionSeparator, true);
        } else {
        	setControlHidden(getCollectionIcon(), false);
        	setControlHidden(this.collectionSeparator, false);
        }
	}
	
	/**
	 * Valid only for COLLECTION_MODIFIABLE bars, whose collection row holds a Text.
	 */
	public boolean focusCollection() {
		return getCollectionText().setFocus();
	}

	private StyledLabel getHostLabel() {
		return (StyledLabel)getHostRow().getChildren()[0];
	}
	
	private StyledLabel getDatabaseLabel() { 
		return (StyledLabel)getDatabaseRow().getChildren()[0];
	}
	
	private StyledLabel getCollectionLabel() { 
		return (StyledLabel)getCollectionRow().getChildren()[0];
	}

	private Text getCollectionText() { 
		return (Text)getCollectionRow().getChildren()[0];
	}

	public void addCollectionModifyListener(ModifyListener listener) {
		getCollectionText().addModifyListener(listener);
	}
	
	public void addCollectionFocusListener(FocusListener listener) {
		getCollectionText().addFocusListener(listener);
	}
	
	/**
	 * Filled once by applyStyledText and then reused for every tooltip update.
	 */
	private final List<StyledLabelBinding> styledLabels = new ArrayList<>();
	
	private void registerStyledLabel(Control label, StyledString tooltip) {
		
		StyledLabelBinding binding = new StyledLabelBinding(label,tooltip);
		
		styledLabels.add(binding);
	}
		
	/**
	 * Lines are added only for non-empty parts, in the order user, connection, database,
	 * collection and bookmark, joined by "\n". For example, user "admin" and database "sales" give
	 * "User: admin", a newline, then "Database: " followed by the database label.
	 */
	@Override
	public void updateInfoText() {		
	    
		// create common tooltip
		StyledString tooltip = new StyledString();
		
		if (!Strings.isNullOrEmpty(this.getUser()))
			tooltip.append("User: " + this.getUser());
		
		if (!Strings.isNullOrEmpty(this.getConnectionLabel()))
			tooltip.append((tooltip.isEmpty() ? "" : "\n") + "Connection: " + this.getConnectionLabel());

		if (!Strings.isNullOrEmpty(this.getDatabase())) {
			tooltip.append(tooltip.isEmpty() ? "" : "\n");
			tooltip.append("Database: ").append(
					Connection3.databaseLabel(getConnection(),this.getDatabase()));
		}
		
		if (!Strings.isNullOrEmpty(this.getCollection())) {
			tooltip.append(tooltip.isEmpty() ? "" : "\n");
			// VIEW and BUCKET get their own prefix and every other kind is shown as a collection.
			switch(this.getBarType()) {
				case VIEW:
					tooltip.append("View: ");
					break;
				case BUCKET:
					tooltip.append("Bucket: ");
					break;
				default:
					tooltip.append("Collection: ");
			}
			tooltip.append(Connection3.collectionLabel(getConnection(),this.getDatabase(),
					this.getCollection(),this.getBarType()));
		}
		
		if (!Strings.isNullOrEmpty(this.getBookmarkName())) {
			// A file gets the fixed word File, and a bookmark the capitalized name from its own
			// names.
			tooltip.append((tooltip.isEmpty() ? "" : "\n") + (isFile() ? "File" : getBookmark().getXmlNames().capitalized()) + ": " + 
                    this.getBookmarkName());
		}
        
		applyStyledText(tooltip);
    	
	}
     
    // on first use binds the tooltip to all children, afterwards updates the existing bindings
    private void applyStyledText(StyledString tooltip) {

    	// Only two levels are walked: each direct child, the children of any child that is a
    	// Composite, and the bar itself; controls added later get no binding.
    	if (styledLabels.isEmpty()) {
	        for (Control child : this.getChildren()) {
	        	if (child instanceof Composite)
		        	for (Control subChild : ((Composite)child).getChildren()) {
		        		registerStyledLabel(subChild, tooltip);
	        		}
	        	registerStyledLabel(child,tooltip);
	    	}
	        registerStyledLabel(this,tooltip);
    	} else
 	      for (StyledLabelBinding next : styledLabels) {
 	         next.apply(tooltip);
 	      }
	}	

    
	public static String getSubordinateStateKey() { return "databaseInfoBar"; }
	
	/**
	 * converts nullable Boolean to a String
	 * 
	 * @param value
	 * @return
	 */
	private String booleanToString(Boolean value) {
		// null is stored as "", and other values as "true" or "false".
		if (value == null)
			return "";
		else
			return value.toString();
	}
	
	/**
	 * converts a string created by booleanToString back to a nullable Boolean
	 * 
	 * @param value
	 * @return
	 */
	private Boolean stringToBoolean(String value) {
		// null stays null, exactly "true" gives TRUE, and any other string gives FALSE.
		if (value == null)
			return null;
		else
			return value.equals(Boolean.TRUE.toString()) ? Boolean.TRUE : Boolean.FALSE;
	}

	
    /**
     * saves to a Map-structure state
     * 
     * @return
     */
    public final DatabaseInfoBarState saveState() {
    	
    	DatabaseInfoBarState state = new DatabaseInfoBarState();
    	
    	this.fillState(state);
    	
    	return state;
    }
    
    
	/**
	 * Null strings are stored as "" so the restoring constructor can map them back with
	 * emptyToNull. The host text is saved as displayed, possibly abbreviated, and a bar without a
	 * connection stores "" as its id.
	 */
	private void fillState(DatabaseInfoBarState savedState){
		
		savedState.put("user",this.getUser());
		savedState.put("hostDescription",getHostLabel().getText());
		savedState.put("database",Strings.nullToEmpty(getDatabase()));
		savedState.put("collectionOrView",Strings.nullToEmpty(getCollection()));
		savedState.put("index",Strings.nullToEmpty(getIndex()));
		savedState.put("connectionId",getConnection() != null ? getConnection().getId() : "");
		savedState.put("isTimeSeries", booleanToString(this.getTimeSeries()));
				
		return;
	}


	private void restoreState(DatabaseInfoBarState state){

		setUserLabel((String)state.get("user"));
		this.setHostText((String)state.get("hostDescription"));
		
		// A bar saved without a connection keeps "" as its connection id.
		Object connectionId = state.get("connectionId");
		// Only a UUID id is looked up; any other value passes null to findById, and the label is
		// built from the stored database name and that lookup's description.
		StyledString label = TextUtils2.buildDatabaseLabel(
				(String)state.get("database"),
				ConnectionItem.describe(ConnectionManager.getInstance().findById(connectionId instanceof UUID ? (UUID)connectionId : null),
					(String)state.get("database")));

		this.setDatabaseStyled(label);
		
		// Rebuilds the collection label or text from the stored name; this also rebuilds the
		// tooltip and marks the state modified.
		this.setCollectionDisplay((String)state.get("collectionOrView"));
		
		// Set last, after the labels are rebuilt, from the stored string.
		this.setTimeSeries(stringToBoolean((String)state.get("isTimeSeries")));
		
		layout(true,true);
	}

	@Override
	public void reload(Connection3 connection) {

	    // The labels are rebuilt after the connection changes because their styled text is
	    // produced from the connection.
	    this.connect(connection);
	    this.setDatabaseLabel(this.getDatabase());
		this.setCollectionDisplay(this.getCollection());

	    layout(true,true);
	    redraw();
		
	}

	@Override
	public PropertyBag getState() {
		return this.saveState();
	}

}
