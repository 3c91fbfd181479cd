/*
 * Edits the JSON partial filter expression of an index. A "Partial" checkbox turns the filter on,
 * a highlighting editor holds the JSON, and the Validate, Format and word-wrap controls act on
 * that text. Each edit parses the text and stores the result, or null, in the shared
 * IndexEditorModel, then notifies the panel's owner. setActive can dispose and rebuild the editor
 * widget, so its text is kept in savedText between instances and reloaded by createEditor.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.json.shell.format.JsonFormatter;
import t3.utils.editor.Toggleable;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.parser.json.JsonDocumentParser;
import t3.utils.settings.AppSettings;

public class PartialFilterEditor implements Toggleable {
    /**
     * Not final, because recreateEditor replaces this instance with a new one.
     */
    HighlightableEditor editor;

    private final Composite container;
    final Button partialCheckbox;
    /**
     * Text that createEditor loads into a new editor. It stays null until setSavedText,
     * setFilterText or recreateEditor provides non-null text.
     */
    private String savedText = null;

    private final Composite editorHolder;
    private final Button formatButton;
    private final Button wordWrapButton;
    private final Button validateButton;

    private final IndexEditorModel indexModel;
    private final IndexOptionsPanel owner;
    private boolean readOnly;
    /**
     * Starts true so the editor's modify listener ignores changes made while the constructor
     * builds the widgets. It is cleared at the constructor's end.
     */
    private boolean updating = true;

    public PartialFilterEditor(Composite parent, boolean readOnly, IndexEditorModel indexModel,
            IndexOptionsPanel owner) {
        this.readOnly = readOnly;
        this.indexModel = indexModel;
        this.owner = owner;
        container = new Composite(parent, SWT.NONE);
        container.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        container.setLayout(LayoutBuilder.create().build());

        partialCheckbox = new Button(container, SWT.CHECK);
        partialCheckbox.setText("Partial");
        partialCheckbox
                .addSelectionListener(new PartialIndexListener(this, owner, parent, indexModel));

        Label infoLabel = new Label(container, SWT.WRAP);
        infoLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        infoLabel.setText(
                "Only index the documents in a collection that meet the filter expression entered below:");
        // The label follows only the read-only flag, not the checkbox state.
        infoLabel.setEnabled(!readOnly);

        editorHolder = new Composite(container, SWT.NONE);
        editorHolder.setLayout(LayoutBuilder.create().build());
        editorHolder.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        createEditor();

        Composite buttonArea = new Composite(container, SWT.NONE);
        buttonArea.setLayout(LayoutBuilder.create().columns(3).build());
        buttonArea.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        validateButton = new Button(buttonArea, SWT.NONE);
        validateButton.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.FILL).build());
        validateButton.setText("Validate");
        validateButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (applyFilter()) {
                MessageDialogs.showInfo(editor.getParent().getShell(), "JSON Validation",
                        "Partial filter expression is valid");
            }
        }));
        // These buttons start disabled. updateEnabledState enables them later from the checkbox
        // and read-only state.
        validateButton.setEnabled(false);

        formatButton = new Button(buttonArea, SWT.NONE);
        formatButton.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.FILL).build());
        formatButton.setText("Format");
        formatButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            formatFilter();
        }));
        formatButton.setEnabled(false);

        wordWrapButton = new Button(buttonArea, SWT.CHECK);
        wordWrapButton.setLayoutData(
                LayoutDataBuilder.create().align(SWT.END, SWT.CENTER).grab(true, false).build());
        wordWrapButton.setText("Enable word wrap");
        // The checkbox acts on the current editor's text widget. updateEnabledState copies the
        // editor's wrap state back into the checkbox.
        wordWrapButton.addListener(SWT.Selection, e -> editor.getTextWidget().setWordWrap(wordWrapButton.getSelection()));
        wordWrapButton.setSelection(editor.isWordWrap());
        wordWrapButton.setEnabled(false);

        updating = false;
    }

    /**
     * Builds a fresh editor inside editorHolder, wires its modify listener and loads savedText if
     * it is set. The constructor and recreateEditor both use it, so it must not rely on an earlier
     * editor instance.
     */
    public void createEditor() {
        this.editor = new HighlightableEditor(editorHolder, SWT.BORDER, AnalysisService.JAVA_JSON,
                1536, this);
        // The preferred height is seven editor lines, scaled for the display.
        editor.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true)
                        .hint(SWT.DEFAULT, WidgetUtils.scale(editor.getLineHeight() * 7))
                        .build());
        // Placeholder text, replaced by refreshEditorText when savedText is non-null.
        editor.setText("{\n}");
        editor.addModifyListener((ModifyListener)e -> {
            if (updating) {
                return;
            }
            // Edits are parsed quietly, so invalid JSON stores null with no dialog. An unchecked
            // box always stores null. The change event is forced either way.
            indexModel.setPartialFilterExpression(partialCheckbox.getSelection() ? parseFilter(false) : null);
            owner.getOwner().fireIndexInfoChangedForced();
        });
        refreshEditorText();
        container.layout(true, true);
    }

    /**
     * The text is parsed first with error reporting. Invalid JSON shows the dialog and stops here,
     * so the formatter only runs on text that parses.
     */
    private void formatFilter() {
        String text = editor.getText();
        Document2 document = parseFilter(true);
        if (null == document) {
            return;
        }
        String formatted = JsonFormatter.format(text,
                AppSettings.getInstance().getJsonFormatOptions());
        editor.replaceText(formatted, false);
    }

    public Composite getEditorHolder() {
        return editorHolder;
    }

    public Button getPartialCheckbox() {
        return partialCheckbox;
    }

    public HighlightableEditor getEditor() {
        return editor;
    }

    /**
     * Editing, highlighting and the buttons are on only when the panel is not read-only and
     * "Partial" is checked.
     */
    public void updateEnabledState() {
        boolean enabled = !readOnly && partialCheckbox.getSelection();
        editor.setEditable(enabled);
        editor.setHighlighting(enabled);
        editor.getTextWidget().setEnabled(enabled);
        formatButton.setEnabled(enabled);
        validateButton.setEnabled(enabled);
        wordWrapButton.setSelection(editor.isWordWrap());
        wordWrapButton.setEnabled(enabled);
        container.layout(true, true);
    }

    /**
     * Parses the editor text into a Document2 and returns null on a parse error.
     */
    final Document2 parseFilter(boolean expected) {
        JsonDocumentParser parser = new JsonDocumentParser();
        try {
            t3.utils.document.Document2 document = parser.parse(editor.getText(), true);
            return document;
        } catch (QueryParseException e) {
            // Only explicit actions (Validate, Format, applyFilter) pass true. They get a dialog
            // with the line and column, and the caret moves to the error offset.
            if (expected) {
                MessageDialogs.showInfo(editor.getParent().getShell(), "JSON Validation",
                        "Partial filter expression contains invalid JSON:\n\n" + e.getMessage()
                                + " at line " + e.getLine() + ", col " + e.getColumn());
                editor.select(e.getPosition(), e.getPosition());
            }
            return null;
        }
    }

    @Override
    public String getTitle() {
        return "IndexPartialFilterExpressionEditor";
    }

    /**
     * Any activation change rebuilds the editor and keeps its text and selection.
     */
    @Override
    public void setActive(boolean active) {
        recreateEditor();
    }

    /**
     * A null text is ignored, so the previous savedText stays.
     */
    public void setSavedText(String text) {
        if (null == text) {
            return;
        }
        this.savedText = text;
    }

    /**
     * Does nothing once the editor is disposed. The text and selection are captured before dispose
     * because they are lost with the widget. createEditor reloads the text, then the enabled state
     * and the selection are restored.
     */
    private void recreateEditor() {
        if (!WidgetUtils.isDisposed(editor)) {
            setSavedText(editor.getText());
            int[] selection = editor.getSelectionRanges();
            editor.dispose();
            editor = null;
            createEditor();
            updateEnabledState();
            editor.setSelectionRanges(selection);
            container.layout(true, true);
        }
    }

    /**
     * Unlike setSavedText, this also loads the text into the current editor right away.
     */
    public void setFilterText(String text) {
        if (null == text) {
            return;
        }

        this.savedText = text;
        refreshEditorText();
    }

    private void refreshEditorText() {
        if (editor != null && savedText != null) {
            editor.loadText(savedText);
        }
    }

    /**
     * Returns false if the checkbox is disposed or the JSON is invalid. When unchecked, it clears
     * the expression and returns true without firing an event. When checked and valid, it stores
     * the document and fires a normal change event. The Validate button shows its success message
     * only on true.
     */
    public boolean applyFilter() {
        if (WidgetUtils.isDisposed(partialCheckbox)) {
            return false;
        }

        if (!partialCheckbox.getSelection()) {
            indexModel.setPartialFilterExpression(null);
            return true;
        }
        
        Document2 parsedFilter = parseFilter(true);
        if (null == parsedFilter) {
            return false;
        }

        indexModel.setPartialFilterExpression(partialCheckbox.getSelection() ? parsedFilter : null);
        owner.getOwner().fireIndexInfoChanged();
        return true;
    }
}
