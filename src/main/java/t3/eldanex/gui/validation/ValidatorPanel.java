/*
 * Shows a two-column form for a collection's document validation: a JSON editor for the validator
 * query across both columns, then a read-only combo each for the level and the action.
 * setValidator fills the form from a ValidatorInfo, and getValidator builds a new ValidatorInfo
 * from what was edited, so callers fill it first and read it back when the user confirms.
 */
package t3.eldanex.gui.validation;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.validator.ValidatorInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

/**
 * Edits a collection's validation: the validator query as JSON, the level and the action.
 */
public class ValidatorPanel extends Composite {

    /**
     * Holds the validator as indented JSON; its text is parsed again only when getValidator is
     * called.
     */
    private final HighlightableEditor editor;
    private final Combo level;
    private final Combo action;

    public ValidatorPanel(Composite parent) {
        super(parent, SWT.NONE);
        // Two columns: the label and the editor span both, and each remaining label and combo pair
        // fills one row.
        setLayout(LayoutBuilder.fillDefaults().columns(2).spacing(8, 8).build());
        Label label = new Label(this, SWT.NONE);
        label.setText("Validator (a query that valid documents match):");
        label.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        editor = new HighlightableEditor(this, SWT.BORDER, AnalysisService.JAVA_JSON, 12);
        editor.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).build());
        new Label(this, SWT.NONE).setText("Validation level:");
        level = new Combo(this, SWT.READ_ONLY);
        level.setItems(ValidatorInfo.LEVELS);
        new Label(this, SWT.NONE).setText("Validation action:");
        action = new Combo(this, SWT.READ_ONLY);
        action.setItems(ValidatorInfo.ACTIONS);
    }

    public void setValidator(ValidatorInfo info) {
        editor.setText(info.validator.toJson(JsonWriterSettings.builder().indent(true).build()));
        // indexOf gives -1 for a value not among the items, and Math.max turns that into 0, so an
        // unknown level selects the first item, "strict"; the action likewise falls back to
        // "error".
        level.select(Math.max(0, level.indexOf(info.validationLevel)));
        action.select(Math.max(0, action.indexOf(info.validationAction)));
    }

    /** The validation as edited; an IllegalArgumentException tells that the validator is not valid JSON. */
    public ValidatorInfo getValidator() {
        // Trimming makes whitespace-only text count as empty, and empty text means no validator:
        // an empty Document.
        String text = editor.getText().trim();
        Document validator;
        try {
            validator = text.isEmpty() ? new Document() : Document.parse(text);
        } catch (RuntimeException e) {
            // A parse failure comes back as an IllegalArgumentException, the type ValidatorEditor
            // catches to keep its dialog open.
            throw new IllegalArgumentException("The validator is not a valid JSON document: " + e.getMessage(), e);
        }
        // The combos are read-only, so their text is always one of the listed levels and actions.
        return new ValidatorInfo(validator, level.getText(), action.getText());
    }
}
