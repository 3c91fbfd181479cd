/*
 * Shows metadata for one history item inside a bordered panel. A StackLayout switches the panel
 * between a scrollable details view and an "Info is not available" message view. The constructor
 * builds both views once. setItem fills the type icon, type text, name and last-modified date,
 * while showDetails and showMessage choose which view is on top. resizeContent sets the content
 * width explicitly so wrapping labels fit the panel minus any vertical scrollbar. The status,
 * created, last-modified-by and size labels exist only when the team-sharing flag is on, so those
 * fields may be null.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.FeatureFlags;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.time.DateUtils;

public class ObjectInfoPanel extends Composite{
	/**
	 * Keeps exactly one child of stackHost visible at a time: either scrolledArea (details) or
	 * unavailablePanel (message).
	 */
	private StackLayout stackLayout;
	private Composite stackHost; 
	private Composite unavailablePanel;
	private Label messageLabel;
	
	private Label typeIconLabel;
	private Label nameLabel;
	private Label typeLabel;
	/**
	 * createdByLabel, statusLabel, createdOnLabel, lastModifiedByLabel and sizeLabel are only
	 * assigned inside the TEAM_SHARING branches of buildMetadataLabels, so they stay null when the
	 * flag is off.
	 */
	private Label createdByLabel;
	private Label statusLabel;
	private Label createdOnLabel;
	private Label lastModifiedOnLabel;
	private Label lastModifiedByLabel;
	private Label sizeLabel;
	
	private Composite contentComposite;
	/**
	 * Holds contentComposite; because the content is given its size by hand in resizeContent, the
	 * vertical scrollbar appears only when that computed height exceeds the visible area.
	 */
	private ScrolledComposite scrolledArea;	
	
	public ObjectInfoPanel(Composite parent) {
		super(parent, SWT.BORDER);
		setLayout(LayoutBuilder.create().columns(1).equalWidth(false).margins(10, 0, 0, 0).spacing(0, 0).margins(5, 0).build());
		setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());		
		// Both stack children are created here, and buildControls ends by putting the details view
		// on top.
		buildControls();
	}
	
	public void buildControls() {		
		stackLayout = new StackLayout();
		stackHost = new Composite(this, SWT.NONE);		
		stackHost.setLayout(stackLayout);
		stackHost.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());	
		
		// build scrolledArea which contains the composite with the content built in buildMetadataLabels
		scrolledArea = new ScrolledComposite(stackHost, SWT.V_SCROLL);
		scrolledArea.setLayout(LayoutBuilder.fillDefaults().margins(0, 0).build());
		scrolledArea.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		// The listener is handed this panel so that resizes of the scrolled area can drive the
		// width recalculation in resizeContent.
		scrolledArea.addControlListener(new ResizeListener(this));
	
		contentComposite = new Composite(scrolledArea, SWT.NONE);
		contentComposite.setLayout(LayoutBuilder.create().margins(10,0,0,0).spacing(0, 0).margins(2, 1).build());
		contentComposite.setLayoutData(LayoutDataBuilder.create().grab(true,	true).align(SWT.FILL, SWT.FILL).build());
		// A ScrolledComposite does not lay out its content on its own here, so contentComposite
		// keeps whatever size resizeContent assigns.
		scrolledArea.setContent(contentComposite);
		
		final Composite nameComposite = new Composite(contentComposite, SWT.NONE);
		nameComposite.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		nameComposite.setLayout(LayoutBuilder.fillDefaults().equalWidth(false).columns(2).spacing(5, 5).build());
		
		typeIconLabel = new Label(nameComposite, SWT.NONE);
		// Placeholder image shown until setItem matches the item to one of its five known types.
		typeIconLabel.setImage(IconLoader.load(IconName.GlobalToolBarAggregation));
		// The icon spans 3 rows in the 2-column grid. nameLabel takes 2 rows and typeLabel 1 row,
		// so the right-hand column also fills 3 rows beside the icon.
		typeIconLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).span(1, 3).build());
	    	
		nameLabel = new Label(nameComposite, SWT.WRAP);
		// The name is shown in bold and wraps, so a long name grows the header vertically rather
		// than widening the panel.
		nameLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		nameLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(1, 2).grab(true, true).build());
		
		typeLabel = new Label(nameComposite, SWT.WRAP);
	    	
		WidgetUtils.layout(contentComposite);
		
		final 	Composite topComp = new Composite(contentComposite, SWT.NONE);
		topComp.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		topComp.setLayout(LayoutBuilder.fillDefaults().spacing(5, 5).build());
		buildMetadataLabels(topComp);
		
		// Second stack child; it only becomes visible through showMessage.
		unavailablePanel = new Composite(this.stackHost, SWT.NONE);
		unavailablePanel.setLayout(LayoutBuilder.fillDefaults().margins(8, 8).spacing(16, 16).build());
		unavailablePanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		
		final Label itemImageLabel = new Label(this.unavailablePanel, SWT.NONE);
		itemImageLabel.setLayoutData(LayoutDataBuilder.create().grab(true,
				false).align(SWT.CENTER, SWT.TOP).build());
		itemImageLabel.setImage(IconLoader.load(IconName.Info));

		final Label headingLabel = new Label(this.unavailablePanel, SWT.NONE);
		headingLabel.setLayoutData(LayoutDataBuilder.create().grab(true,
				false).align(SWT.CENTER, SWT.TOP).build());
		headingLabel.setText("Info is not available");

		messageLabel = new Label(this.unavailablePanel, SWT.NONE);
		messageLabel.setLayoutData(LayoutDataBuilder.create().grab(true,
				true).align(SWT.BEGINNING, SWT.TOP).build());
		// Starts empty and is filled by showMessage.
		messageLabel.setText("");

		// The details view is visible first; showMessage must be called to show the unavailable
		// view.
		showDetails(); // default
	}
	
	public void showDetails() {
		stackLayout.topControl = scrolledArea;
		// The deep layout makes the newly topped control and its descendants get sized, not just
		// stackHost itself.
		stackHost.layout(true, true);
	}
	
	// Updates the width of metadata values (e.g. Status, Created on, etc.) for resizing ObjectInfoPanel.
	final void resizeContent() {
		
		// Width of the vertical scrollbar to subtract; it stays 0 on Mac and when the bar is
		// hidden.
		int scrollV = 0;
		
		if (!Platform.isMac()) {
			if (scrolledArea.getVerticalBar().isVisible()) {
				scrollV = scrolledArea.getVerticalBar()
					.getSize().x;
			}
		}

		// Example: a 300-pixel-wide panel with a visible 17-pixel bar gives 300 - 2 - 17 = 281
		// pixels for the content.
		int width = this.getSize().x - 2;
		width = width - scrollV;
		// The height is computed for that fixed width, so wrapped labels report the extra rows
		// they need, and the content can become taller than the viewport and scroll.
		contentComposite.setSize(width, contentComposite.computeSize(
				width, SWT.DEFAULT).y);
		
		// Relayout after resizing so the label wrapping follows the new width.
		contentComposite.layout(true, true);
	}

	/**
	 * Adds caption/value label pairs in a fixed order: Status, Created on, Created by, Last
	 * modified on, Last modified by, Size. Only "Last modified on" is added regardless of
	 * TEAM_SHARING. Captions are bold with a horizontal indent of 5; values use an indent of 7 so
	 * they sit slightly further right.
	 */
	private void buildMetadataLabels(Composite topComp) {
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			Label statusCaptionLabel = new Label(topComp, SWT.NONE);
			statusCaptionLabel.setText("Status");
			statusCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			statusCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());

			statusLabel = new Label(topComp, SWT.NONE);
			statusLabel.setImage(IconLoader.load(IconName.SliderDot));
			statusLabel.setText("Status detail");
			statusLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
			
			Label createdOnCaptionLabel = new Label(topComp, SWT.NONE);
			createdOnCaptionLabel.setText("Created on");
			createdOnCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			createdOnCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());
	
			createdOnLabel = new Label(topComp, SWT.NONE);
			createdOnLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
					
			Label createdByCaptionLabel = new Label(topComp, SWT.NONE);
			createdByCaptionLabel.setText("Created by");
			createdByCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			createdByCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());
			
			createdByLabel = new Label(topComp, SWT.NONE);
			createdByLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
		}
		
		// Unlike the flag-gated pairs, this pair uses SWT.WRAP so a long formatted date can wrap
		// to the width set by resizeContent.
		Label lastModifiedOnCaptionLabel = new Label(topComp, SWT.WRAP);
		lastModifiedOnCaptionLabel.setText("Last modified on");
		lastModifiedOnCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		lastModifiedOnCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());
		
		lastModifiedOnLabel = new Label(topComp, SWT.WRAP);
		lastModifiedOnLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
					
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			Label lastModifiedByCaptionLabel = new Label(topComp, SWT.NONE);
			lastModifiedByCaptionLabel.setText("Last modified by");
			lastModifiedByCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			lastModifiedByCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());
	
			lastModifiedByLabel = new Label(topComp, SWT.NONE);
			lastModifiedByLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
			
			Label sizeCaptionLabel = new Label(topComp, SWT.NONE);
			sizeCaptionLabel.setText("Size");
			sizeCaptionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			sizeCaptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(5, 5).build());
			
			sizeLabel = new Label(topComp, SWT.NONE);
			sizeLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).indent(7, 5).build());
		}
	}
	
	/**
	 * A null item changes nothing. Each label is skipped if it is already disposed, so a late call
	 * after the panel closes does not throw. This method does not switch views, so if the message
	 * view is on top, showDetails is still needed.
	 */
	public void setItem(HistoryItem item) {	    
		
		if(item != null && !WidgetUtils.isDisposed(typeIconLabel) && !WidgetUtils.isDisposed(typeLabel)) {
			// sets the appropriate type icon/value for resource in the metadata based on the resource
			if (item instanceof JsonText) {
				typeIconLabel.setImage(IconLoader.load(QueryType.COLLECTION.getIconType()));
				typeLabel.setText(QueryType.COLLECTION.getDescription());
			} else if (item instanceof BookmarkDataTableDefaults) {
				typeIconLabel.setImage(IconLoader.load(QueryType.SCRIPT.getIconType()));
				typeLabel.setText(QueryType.SCRIPT.getDescription());
			} else if (item instanceof AggregationBookmarkType) {
				typeIconLabel.setImage(IconLoader.load(QueryType.AGGREGATION.getIconType()));
				typeLabel.setText(QueryType.AGGREGATION.getDescription());
			} else if (item instanceof ChartBookmark) {
				typeIconLabel.setImage(IconLoader.load(QueryType.SQL.getIconType()));
				typeLabel.setText(QueryType.SQL.getDescription());
			} else if (item instanceof FolderBookmark) {
				typeIconLabel.setImage(IconLoader.load(QueryType.FOLDER.getIconType()));
				typeLabel.setText(QueryType.FOLDER.getDescription());
			}
		}	
		if(item != null && !WidgetUtils.isDisposed(nameLabel)) {
		// A null name shows as empty text rather than the previous item's name.
		nameLabel.setText(item.getName() != null? item.getName() : "");
		}
		if(item != null && !WidgetUtils.isDisposed(lastModifiedOnLabel)) {
			// A null timestamp clears the label; otherwise DateUtils.format supplies the text.
			lastModifiedOnLabel.setText(item.getTimestamp() != null? DateUtils.format(item.getTimestamp()) : "");
		}
	}
	
	/**
	 * message must not be null, because isEmpty is called on it directly; an empty string clears
	 * the label.
	 */
	public void showMessage(final String message) {
	    if (message.isEmpty()) {
            messageLabel.setText("");
        } else {
            messageLabel.setText(message);
        }
			
		// Switches the stack so the unavailable panel replaces the details view.
		stackLayout.topControl = unavailablePanel;
		stackHost.layout(true, true);
	}
	
}
