/*
 * Previews a HistoryItem. A container with a stack layout holds a highlighting editor and a
 * placeholder pane, and showPane decides which one is on top. Items with text go to the editor.
 * Folders go to the placeholder, whose message names the kind of item to pick using the NounPair
 * derived from the optional context. The context also decides how the placeholder's content is
 * placed vertically.
 */
package t3.eldanex.gui.query;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.NounPair;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class PreviewPanel
{
	private final Composite container;
	private final StackLayout stackLayout;
	/**
	 * Derived once from the context and formatted into the placeholder message.
	 */
	private final NounPair nounPair;

	private Composite placeholderPane;
	private Label placeholderLabel;
	private HighlightableEditor editor;

	private Object context;  // used to determine query type.

	public PreviewPanel(Composite parent)
	{
		this(parent, null);
	}

	public PreviewPanel(Composite parent, Object context)
	{
		this.context = context;

        this.container = new Composite(parent, SWT.NONE);
		this.container.setLayout(LayoutBuilder.fillDefaults().build());
		this.container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		this.stackLayout = new StackLayout();
		this.container.setLayout(this.stackLayout);

		this.nounPair = QueryManagerTab.getQueryType(context);

		// Both panes share the stack layout; showPane brings one on top.
		createEditor(this.container);
		// Created last and ends by showing the placeholder, so the placeholder is the pane on top
		// at first.
		createPlaceholder(this.container);
	}

	private void createEditor(Composite parent)
	{
		this.editor = newEditor(parent);
		this.editor.setLayoutData(LayoutDataBuilder.create()
			.hint(100, 100)
			.grab(true, true)
			.build());
	}

    /**
     * Skips the call when the editor already has this service.
     */
    public void setService(AnalysisService service)
    {
        if ( this.editor == null )
            return;

        if ( this.editor.getService() == service )
            return;

        this.editor.setService(service);
    }

		private HighlightableEditor newEditor(Composite parent)
	{
		final HighlightableEditor editor = new HighlightableEditor(parent,
			SWT.NONE, AnalysisService.JAVA_JSON, 5);

		return editor;
	}

	private void createPlaceholder(Composite parent)
	{
		this.placeholderPane = new Composite(parent, SWT.NONE);
		this.placeholderPane.setLayout(LayoutBuilder.fillDefaults().build());

        // True for any non-null context other than a BookmarkTab. In that case the top filler does
        // not grab height, so the icon and text sit at the top; otherwise both fillers share the
        // spare height and the content is centred.
        boolean isHistoryItem = context != null && !(context instanceof BookmarkTab);

		Label filler = new Label(this.placeholderPane, SWT.NONE);
		filler.setLayoutData(LayoutDataBuilder.create().grab(true, isHistoryItem == false).build());

		Label imgLabel = new Label(this.placeholderPane, SWT.NONE);
		imgLabel.setImage(IconLoader.load(IconName.Info));
		imgLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());


		this.placeholderLabel = new Label(this.placeholderPane, SWT.WRAP);
		this.placeholderLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());;
		this.placeholderLabel.setAlignment(SWT.CENTER);

		filler = new Label(this.placeholderPane, SWT.NONE);
		filler.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		showPlaceholder();
	}

    public void showPlaceholder()
	{
		if ( this.placeholderLabel == null )
			return;

		String message = "To see a preview, please select a %s from the list above.";
		// The %s is filled with the NounPair's string form.
		message = String.format(message, this.nounPair);
		this.placeholderLabel.setText(message);

		showPane(true);
	}

	/**
	 * topControl is set even after disposal, but layout, which brings the chosen pane forward,
	 * runs only on a live container.
	 */
	private void showPane(boolean placeHolder)
	{
		if ( placeHolder )
			this.stackLayout.topControl = this.placeholderPane;
		else
			this.stackLayout.topControl = this.editor;

		if ( WidgetUtils.isDisposed(this.container) )
			return;

		this.container.layout(true);
	}

	private void showItem(HistoryItem one)
	{
		if ( this.editor == null || one == null )
			return;

		final String text;

		// JSON items show their JSON text and other items their toString; null becomes empty, so
		// setText always gets a string.
		if ( one instanceof JsonText )
			text = Strings.nullToEmpty(((JsonText) one).getJsonText());
		else
			text = Strings.nullToEmpty(one.toString());

		// Runs only while the editor is alive, and marks the freshly loaded text as unmodified
		// before bringing the editor forward.
		WidgetUtils.runIfAlive(this.editor, () -> {
			this.editor.setText(text);
			this.editor.setModified(false);
			showPane(false);
		});
	}

	/**
	 * Shows the placeholder for folders, otherwise the item's text.
	 */
	public void setItem(HistoryItem item)
	{
		// A null item goes to showItem, which returns early, so the current pane stays as it is.
		if ( item != null && item.isFolder() )
			showPlaceholder();
		else
			showItem(item);
	}

	/**
	 * Shows the placeholder for no item or a folder, otherwise the item's text.
	 */
	public void refresh(HistoryItem updated, boolean canCancel)
	{
		if ( this.editor == null )
			return;

		// Unlike setItem, a null item switches to the placeholder.
		if ( updated == null )
			showPlaceholder();
		else if ( updated.isFolder() )
			showPlaceholder();
		else
			showItem(updated);
	}

}
