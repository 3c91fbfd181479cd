/*
 * A resizable JFace dialog that edits one typed value and, optionally, a field name. The
 * constructor turns the starting value into edit text. createDialogArea builds the name row only
 * when a name was given, then the type combo and the value box. okPressed parses and validates the
 * input and closes only on success; after that, getName and getValue return the results.
 */
package t3.utils.collectionview;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.FieldValues;
import t3.utils.document.FieldType;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Asks for a value and its type, and for a field name when one is given.
 */
class ValueDialog extends Dialog {

    /**
     * The types offered in the combo are every field type except UNKNOWN, OBJECT and DBREF, in
     * declaration order, so a combo index maps straight into this array.
     */
    private static final FieldType[] TYPES = Arrays.stream(FieldType.values())
            .filter(t -> t != FieldType.UNKNOWN && t != FieldType.OBJECT && t != FieldType.DBREF).toArray(FieldType[]::new);

    private final String title;
    private String name;
    private FieldType type;
    private Object value;
    private final String initialText;
    private Text nameText;
    private Combo typeCombo;
    private Text valueText;

    /** A null name hides the name field. */
    ValueDialog(final Shell shell, final String title, final String name, final FieldType type, final Object value) {
        super(shell);
        this.title = title;
        this.name = name;
        this.type = type;
        // A null value starts as empty text, except for the NULL type, where the editor's text
        // form of null is shown.
        this.initialText = value == null && type != FieldType.NULL ? "" : FieldValues.toEditText(value);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(title);
        final Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        if (name != null) {
            new Label(area, SWT.NONE).setText("Field:");
            nameText = new Text(area, SWT.BORDER);
            nameText.setText(name);
            nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        new Label(area, SWT.NONE).setText("Type:");
        typeCombo = new Combo(area, SWT.READ_ONLY);
        for (final FieldType t : TYPES) {
            typeCombo.add(t.getDescription());
        }
        // A type missing from the offered list, such as OBJECT, gives index -1, which max turns
        // into the first entry.
        typeCombo.select(Math.max(0, Arrays.asList(TYPES).indexOf(type)));
        new Label(area, SWT.NONE).setText("Value:");
        valueText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        valueText.setText(initialText);
        valueText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData) valueText.getLayoutData()).widthHint = 400;
        ((GridData) valueText.getLayoutData()).heightHint = 80;
        return area;
    }

    @Override
    protected void okPressed() {
        try {
            type = TYPES[typeCombo.getSelectionIndex()];
            value = FieldValues.parse(valueText.getText(), type);
            if (nameText != null) {
                name = nameText.getText().trim();
                // Field names must be non-empty, contain no dot and not start with $; for example,
                // 'a.b' and '$set' are both rejected.
                if (name.isEmpty() || name.contains(".") || name.startsWith("$")) {
                    throw new IllegalArgumentException("'" + name + "' is not a valid field name");
                }
            }
            super.okPressed();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, from parsing or from the name check, keeps the dialog
            // open: the error is shown and super.okPressed is skipped.
            MessageDialogs.showError(getShell(), title, e.getMessage());
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
