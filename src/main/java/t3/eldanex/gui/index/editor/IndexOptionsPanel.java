/*
 * Builds and maintains the options section of an index editor dialog: checkboxes for the unique,
 * sparse, hidden and TTL settings, an expire-after seconds field and a partial filter editor, all
 * inside a vertically scrolling container. createContents must be called first. It takes the
 * target model from the owning dialog model, builds the widgets, then calls refresh to copy model
 * values into them while the updating flag holds back change notifications. After that, edits to
 * the seconds field write straight back to the model and notify the owner. validate checks the
 * seconds value and then the partial filter before the dialog may proceed.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import t3.utils.FieldAccessor;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.document.DocumentNode;
import app.utils.connman.ServerVersion;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.text.FieldTextExtractor;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.gui.index.messages.IndexMessages;

public class IndexOptionsPanel
{


	/**
	 * Shown only in a read-only dialog whose model has no option set at all.
	 */
	private static final String NO_OPTIONS_MESSAGE =
			"No options are set for this index.";

	private Composite parentComposite;

	/**
	 * Package-private, so other classes in this package can read and change these widgets and the
	 * model directly.
	 */
	Button uniqueButton;
	Button sparseButton;
	Button hiddenButton;
	Button ttlButton;

	Text expireAfterText;

	PartialFilterEditor partialPanel;
	private Composite uniqueComposite;
	private Composite sparseComposite;
	private Composite hiddenComposite;
	private Composite ttlComposite;
	private IndexDialogModel owner;
	IndexEditorModel model;
	/**
	 * True only while createContents runs; notifyChanged checks it so the initial fill of the
	 * widgets is not reported to the owner as a user change.
	 */
	private boolean updating;

	public ScrolledComposite createContents(IndexDialogModel owner, Composite parentComposite)
	{
		// Set before any widget exists, because refresh later calls setText on the seconds field,
		// which fires its modify listener and would otherwise notify the owner.
		this.updating = true;
		this.owner = owner;
		this.parentComposite = parentComposite;

		model = this.owner.getTarget();

		ScrolledComposite scrollComp =
				new ScrolledComposite(parentComposite, SWT.V_SCROLL);
		scrollComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		Composite mainComposite = new Composite(scrollComp, SWT.NONE);

		mainComposite.setLayout(
				LayoutBuilder.fillDefaults().margins(0, 10).spacing(5, 5).build());
		mainComposite.setLayoutData(
				LayoutDataBuilder.create().grab(true, true).build());

		Label titleLabel = new Label(mainComposite, SWT.NONE);
		titleLabel.setLayoutData(LayoutDataBuilder.create().build());
		titleLabel.setText("Index options");
		titleLabel.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		// The info banner appears only when nothing is set and nothing can be edited; an editable
		// dialog with no options still shows just the controls.
		if (this.owner.isReadOnly() && !model.isHidden() &&
				!model.isSparse() && !model.isUnique() &&
				null == model.getExpireAfterSeconds() &&
				null == model.getPartialFilter())
		{
			Composite horz = new Composite(mainComposite, SWT.BORDER);
			horz.setLayoutData(
					LayoutDataBuilder.create()
					.align(SWT.FILL, SWT.FILL)
					.grab(true, false)
					.build());
			horz.setLayout(
					LayoutBuilder.fillDefaults()
					.columns(2)
					.build());
			horz.setBackground(Theme.getColor("alternate-background", new RGB(214, 226, 248)));

			Label noneLabel = new Label(horz, SWT.NONE);
			noneLabel.setImage(IconLoader.load(IconName.Info));

			noneLabel = new Label(horz, SWT.NONE);
			noneLabel.setLayoutData(
					LayoutDataBuilder.create()
					.align(SWT.FILL, SWT.FILL).grab(true, false)
					.build());
			noneLabel.setBackground(horz.getBackground());
			noneLabel.setText(NO_OPTIONS_MESSAGE);
		}

		uniqueComposite = new Composite(mainComposite, SWT.NONE);
		uniqueComposite.setLayout(
				LayoutBuilder.fillDefaults().build());
		uniqueComposite.setLayoutData(
				LayoutDataBuilder.create().grab(true, false).build());

		uniqueButton = new Button(uniqueComposite, SWT.CHECK);
		uniqueButton.setText("Unique");
		uniqueButton.addSelectionListener(new UniqueSelectionListener(this));

		Label uniqueButtonDesc = new Label(uniqueComposite, SWT.WRAP);
		uniqueButtonDesc.setLayoutData(
				LayoutDataBuilder.swtDefaults().grab(true, false).build());
		uniqueButtonDesc.setText("Prevents the insertion of documents where the index key(s) match(es) an already existing value in the collection. Often combined with the sparse option.");
		// Only the description is dimmed here; the checkbox itself is disabled later by
		// setOptionState when the dialog is read-only.
		uniqueButtonDesc.setEnabled(!this.owner.isReadOnly());

		sparseComposite = new Composite(mainComposite, SWT.NONE);
		sparseComposite.setLayoutData(
				LayoutDataBuilder.create().grab(true, false).build());
		sparseComposite.setLayout(
				LayoutBuilder.fillDefaults().build());

		sparseButton = new Button(sparseComposite, SWT.CHECK);
		sparseButton.setText("Sparse");
		sparseButton.addSelectionListener(new SparseSelectionListener(this, parentComposite));

		Label sparseButtonDesc = new Label(sparseComposite, SWT.WRAP);
		sparseButtonDesc.setLayoutData(
				LayoutDataBuilder.swtDefaults().grab(true, false).build());
		sparseButtonDesc.setText("Omit references to documents that don't include the indexed field. For fields that are only present in some documents. They may provide significant space savings.");
		sparseButtonDesc.setEnabled(!this.owner.isReadOnly());

		hiddenComposite = new Composite(mainComposite, SWT.NONE);
		hiddenComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		hiddenComposite.setLayout(LayoutBuilder.fillDefaults().build());

		hiddenButton = new Button(hiddenComposite, SWT.CHECK);
		hiddenButton.setText("Hidden");
		// Enabled only when the connection supports server version 4.4; setOptionState later also
		// disables it for read-only dialogs, and never re-enables it.
		hiddenButton.setEnabled(this.owner.getConnection()
				.supports(ServerVersion.of(4, 4)));
		hiddenButton.addSelectionListener(new HiddenSelectionListener(this));

		Label hiddenButtonDesc = new Label(hiddenComposite, SWT.WRAP);
		hiddenButtonDesc.setLayoutData(
				LayoutDataBuilder.swtDefaults().grab(true, false).build());
		hiddenButtonDesc.setText("This index becomes invisible to the query planner and can't be used to support a query. Available only in MongoDB 4.4 servers and newer.");
		hiddenButtonDesc.setEnabled(!this.owner.isReadOnly());

		ttlComposite = new Composite(mainComposite, SWT.NONE);
		ttlComposite.setLayoutData(
				LayoutDataBuilder.create().grab(true, false).build());
		ttlComposite.setLayout(
				LayoutBuilder.fillDefaults().columns(3).build());

		ttlButton = new Button(ttlComposite, SWT.CHECK);
		ttlButton.addSelectionListener(new TtlSelectionListener(this));
		ttlButton.setText("TTL");
		ttlButton.setLayoutData(
				LayoutDataBuilder.create().span(3, 1).build());

		Label ttlButtonDesc = new Label(ttlComposite, SWT.WRAP);
		ttlButtonDesc.setLayoutData(
				LayoutDataBuilder.swtDefaults().span(3, 1).grab(true, false).build());
		ttlButtonDesc.setText("A special type of index that MongoDB can use to automatically remove documents from a collection after a certain amount of time. The indexed field must be a date type.");
		ttlButtonDesc.setEnabled(!this.owner.isReadOnly());

		Label expireAfterLabel = new Label(ttlComposite, SWT.NONE);
		expireAfterLabel.setText("Expire after");
		expireAfterLabel.setEnabled(!this.owner.isReadOnly());

		expireAfterText = (Text) WidgetFactory.TEXT.create(ttlComposite);
		expireAfterText.setLayoutData(
				LayoutDataBuilder.swtDefaults().hint(50, -1).build());
		// Re-parses the field on every change, so text such as "abc" or an empty field stores null
		// in the model, while "3600" stores 3600.
		expireAfterText.addModifyListener(event ->
		{
			model.setExpireAfterSeconds(getExpireAfterSeconds());
			notifyChanged();
		});
		// Starts disabled; refresh enables it only when the dialog is editable and TTL is checked.
		expireAfterText.setEnabled(false);

		Label expireAfterSecondsLabel = new Label(ttlComposite, SWT.NONE);
		expireAfterSecondsLabel.setText("seconds");
		expireAfterSecondsLabel.setEnabled(!this.owner.isReadOnly());

		partialPanel = new PartialFilterEditor(mainComposite,
				this.owner.isReadOnly(), model, this);

		scrollComp.setContent(mainComposite);
		scrollComp.setExpandVertical(true);
		scrollComp.setExpandHorizontal(true);
		// The minimum size is computed for a width of 500, so the vertical scrollbar appears once
		// the parent is shorter than the content needs at that width.
		scrollComp.setMinSize(
				mainComposite.computeSize(500, SWT.DEFAULT));

		// Must run after every widget, including partialPanel, exists, since refresh uses each of
		// them.
		refresh(model);
		this.updating = false;

		return scrollComp;
	}

	/**
	 * Copies the model's option values into the widgets; it can run again after the model changes,
	 * and each call lays out the parent again.
	 */
	public void refresh(IndexEditorModel iem)
	{
		setOptionState(uniqueComposite, uniqueButton,
				iem.isUnique());

		setOptionState(sparseComposite, sparseButton,
				iem.isSparse());

		setOptionState(hiddenComposite, hiddenButton,
				iem.isHidden());

		// TTL counts as on whenever a seconds value exists, including 0.
		setOptionState(ttlComposite, ttlButton,
				null != iem.getExpireAfterSeconds());

		setOptionState(partialPanel.getEditorHolder(),
				partialPanel.getPartialCheckbox(),
				null != iem.getPartialFilter());

		// The text is replaced only when the model holds a value, so a null leaves the old text in
		// place. Setting it fires the modify listener, which writes the parsed value back to the
		// model.
		if (null != iem.getExpireAfterSeconds() && !WidgetUtils.isDisposed(ttlComposite))
		{
			expireAfterText.setText(String.valueOf(iem.getExpireAfterSeconds()));
		}
		// For example, an editable dialog with TTL unchecked leaves the field disabled.
		expireAfterText.setEnabled(!this.owner.isReadOnly() && ttlButton.getSelection());

		if (null != iem.getPartialFilter() && !WidgetUtils.isDisposed(partialPanel.getEditorHolder()))
		{
			DocumentNode vn = iem.getPartialFilter();
			if (null != vn)
			{
				// Checks the partial checkbox and enables its editor before filling in the text.
				setPartialEnabled(true);
				Document2 d = new Document2();
				d.setContent(vn.getValue());
				FieldTextExtractor fa = new FieldTextExtractor();
				// The filter node's value is wrapped in a Document2 and rendered as multi-line
				// JSON for the editor.
				partialPanel.getEditor().setText(
						fa.withFormat(t3.utils.export.JsonFormat.JSON_SIMPLE_MULTILINE)
						.extract(d).text);
			}
		}

		partialPanel.updateEnabledState();

		parentComposite.layout();
	}

	private void setOptionState(Composite composite, Button button, boolean b)
	{
		if (WidgetUtils.isDisposed(composite) || WidgetUtils.isDisposed(button))
		{
			return;
		}

		// Enablement is only ever narrowed: a button already disabled, such as Hidden on an older
		// server, stays disabled, and a read-only dialog disables every button.
		button.setEnabled(button.getEnabled() && !this.owner.isReadOnly());
		if (b)
		{
			button.setSelection(true);
		}
		else
		{
			button.setSelection(false);
		}

		// Lays out the option's own composite and then the parent again after the selection
		// changes.
		composite.layout(true, true);
		parentComposite.layout();
	}

	/**
	 * Returns a value only when TTL is checked and the text parses as a long. Negative numbers
	 * come back unchanged, so "-5" gives -5 and validate rejects it; empty text gives null.
	 */
	final Long getExpireAfterSeconds()
	{
		if (WidgetUtils.isDisposed(ttlButton) || WidgetUtils.isDisposed(expireAfterText))
		{
			return null;
		}
		if (ttlButton.getSelection())
		{
			try
			{
				return Long.parseLong(expireAfterText.getText());
			}
			catch (NumberFormatException nfe)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Does nothing if either the checkbox or the editor has been disposed.
	 */
	private void setPartialEnabled(boolean b)
	{
		if (WidgetUtils.anyDisposed(new Widget[] {
				partialPanel.getPartialCheckbox(),
				partialPanel.getEditor() }))
		{

			return;
		}

		partialPanel.getPartialCheckbox().setSelection(b);
		partialPanel.getEditor().setEnabled(b);
	}

	/**
	 * If the TTL widgets are disposed it returns true at once and skips the partial filter check
	 * too. With TTL checked, empty text gives null, so an error dialog is shown and false is
	 * returned; "0" passes.
	 */
	public boolean validate()
	{
		if (WidgetUtils.isDisposed(ttlButton) ||
				WidgetUtils.isDisposed(expireAfterText))
		{
			return true;
		}
		if (ttlButton.getSelection())
		{
			Long s = getExpireAfterSeconds();
			if (s == null || s < 0)
			{
				MessageDialogs.showError(
						expireAfterText.getShell(),
						"Invalid Expire After",
						IndexMessages.invalidExpireAfterMessage());
				return false;
			}
		}
		// Reached only once the TTL value passes; the partial filter editor's result then decides
		// the outcome.
		if (!partialPanel.applyFilter())
		{
			return false;
		}
		return true;
	}

	public PartialFilterEditor getPartialPanel()
	{
		return this.partialPanel;
	}

	public Button getSparseButton()
	{
		return this.sparseButton;
	}

	public IndexDialogModel getOwner()
	{
		return this.owner;
	}

	/**
	 * Forwards to the owner only outside createContents, so only changes made after construction
	 * reach it.
	 */
	public void notifyChanged()
	{
		if (!this.updating)
		{
			owner.fireIndexInfoChanged();
		}
	}

}
